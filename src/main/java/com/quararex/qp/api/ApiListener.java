/*
 * No-op callback base; subclasses override only the lifecycle hooks they need.
 */
package com.quararex.qp.api;

public class ApiListener {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
