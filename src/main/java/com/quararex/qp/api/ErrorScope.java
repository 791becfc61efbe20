/*
 * Separates business errors reported by the server from transport, HTTP and caller errors.
 */
package com.quararex.qp.api;

enum ErrorScope {
    BIZ,
    NON_BIZ;
}
