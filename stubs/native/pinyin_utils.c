/*
 * Stands in for libpinyin_utils.so, the native contact search library whose source is not in the
 * project: the natives of com.quararex.youni.jni.contacts.ContactSearchEngine (an engine of
 * contacts, matched by pinyin letters or phone-keypad digits) and of PinyinTool (a name's pinyin).
 * A Han character's pinyin comes from the platform's ICU (android.icu Transliterator "Han-Latin"),
 * so the pinyin.db that ContactSearchEngine.copyPinyinDb copies is not read.
 *
 * A name is split into tokens: each Han character (its pinyin) and each run of ASCII letters or
 * digits (lower-cased). A query matches consecutive tokens, each by a leading part (initials, full
 * spelling or a mix), or a letter query matches the name as a substring; a digit query matches the
 * tokens through the keypad letters, or the number as a substring. Results are a long[] of 2n:
 * n item ids, then n highlight words as SearchResultAdapter reads them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TOKENS 64
#define MASK_MATCH 0xFF00FF0000000000LL   /* number range: LongBits.isMaskMatch */
#define NAME_RANGE 0x00FF00FF00000000LL   /* name range */

typedef struct { int start; int len; const char *py; int han; } Token;
typedef struct {
	int id;
	jchar *name; int nameLen;
	jchar *num; int numLen;
	Token tok[MAX_TOKENS]; int ntok;
	int hasHan;
	char *latin; /* lower-cased ASCII runs, the tokens of non-Han text point into it */
} Item;
typedef struct { Item *items; int n, cap; } Engine;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Engine **engines;
static int engineCount;
static char *hanPinyin[0x10000];
static jobject translit;
static jmethodID translitMethod;

static const char *pinyinOf(JNIEnv *env, jchar c) {
	if (hanPinyin[c])
		return hanPinyin[c];
	if (!translit) {
		jclass cls = (*env)->FindClass(env, "android/icu/text/Transliterator");
		if (!cls) { (*env)->ExceptionClear(env); return ""; }
		jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance",
				"(Ljava/lang/String;)Landroid/icu/text/Transliterator;");
		translitMethod = (*env)->GetMethodID(env, cls, "transliterate", "(Ljava/lang/String;)Ljava/lang/String;");
		jstring id = (*env)->NewStringUTF(env, "Han-Latin/Names; Latin-Ascii; Any-Lower");
		jobject t = (*env)->CallStaticObjectMethod(env, cls, get, id);
		if ((*env)->ExceptionCheck(env) || !t) { (*env)->ExceptionClear(env); return ""; }
		translit = (*env)->NewGlobalRef(env, t);
	}
	jstring in = (*env)->NewString(env, &c, 1);
	jstring out = (jstring) (*env)->CallObjectMethod(env, translit, translitMethod, in);
	char buf[16];
	int n = 0;
	if ((*env)->ExceptionCheck(env) || !out) {
		(*env)->ExceptionClear(env);
	} else {
		const jchar *s = (*env)->GetStringChars(env, out, NULL);
		jsize len = (*env)->GetStringLength(env, out);
		for (int i = 0; i < len && n < 15; i++)
			if (s[i] >= 'a' && s[i] <= 'z')
				buf[n++] = (char) s[i];
		(*env)->ReleaseStringChars(env, out, s);
		(*env)->DeleteLocalRef(env, out);
	}
	(*env)->DeleteLocalRef(env, in);
	buf[n] = 0;
	hanPinyin[c] = strdup(buf);
	return hanPinyin[c];
}

static int isAsciiWord(jchar c) {
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
}

static jchar lower(jchar c) {
	return (c >= 'A' && c <= 'Z') ? c + 32 : c;
}

/* Splits name into tokens; latin gets the lower-cased ASCII runs, NUL-separated. */
static int tokenize(JNIEnv *env, const jchar *name, int len, Token *tok, char **latin, int *hasHan) {
	int n = 0;
	*latin = malloc(len * 2 + 1);
	char *p = *latin;
	*hasHan = 0;
	for (int i = 0; i < len && n < MAX_TOKENS;) {
		jchar c = name[i];
		if (isAsciiWord(c)) {
			int s = i;
			tok[n].py = p;
			while (i < len && isAsciiWord(name[i]))
				*p++ = (char) lower(name[i++]);
			*p++ = 0;
			tok[n].start = s; tok[n].len = i - s; tok[n].han = 0;
			n++;
		} else {
			if (c >= 0x3400 && c <= 0x9FFF) {
				const char *py = pinyinOf(env, c);
				if (*py) {
					tok[n].py = py; tok[n].start = i; tok[n].len = 1; tok[n].han = 1;
					n++;
					*hasHan = 1;
				}
			}
			i++;
		}
	}
	return n;
}

static jchar *copyChars(JNIEnv *env, jobject seq, int *len) {
	*len = 0;
	if (!seq)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, seq);
	jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
	jstring s = (jstring) (*env)->CallObjectMethod(env, seq, toString);
	if ((*env)->ExceptionCheck(env) || !s)
		return NULL;
	*len = (*env)->GetStringLength(env, s);
	jchar *buf = malloc((*len + 1) * sizeof(jchar));
	(*env)->GetStringRegion(env, s, 0, *len, buf);
	return buf;
}

static Engine *engineOf(int ref) {
	return (ref > 0 && ref <= engineCount) ? engines[ref - 1] : NULL;
}

static char keypad(char c) {
	static const char keys[] = "22233344455566677778889999";
	if (c >= 'a' && c <= 'z')
		return keys[c - 'a'];
	return c;
}

/* Matches q[qpos..] against tokens t, t+1, ..., each by a leading part; fills flen. */
static int matchTokens(const Item *it, int t, const jchar *q, int qpos, int qlen, int digits, int *flen) {
	const char *py = it->tok[t].py;
	int plen = strlen(py);
	int k = 0;
	while (k < plen && qpos + k < qlen && (digits ? keypad(py[k]) : py[k]) == q[qpos + k])
		k++;
	for (; k > 0; k--) {
		flen[t] = k;
		if (qpos + k == qlen)
			return 1;
		if (t + 1 < it->ntok && matchTokens(it, t + 1, q, qpos + k, qlen, digits, flen))
			return 1;
	}
	flen[t] = 0;
	return 0;
}

static int findChars(const jchar *s, int slen, const jchar *q, int qlen, int fold) {
	for (int i = 0; i + qlen <= slen; i++) {
		int k = 0;
		while (k < qlen && (fold ? lower(s[i + k]) : s[i + k]) == q[k])
			k++;
		if (k == qlen)
			return i;
	}
	return -1;
}

/* The highlight word of a token match: a name range when it is one token of a name without Han
 * characters, else 4 bits per token (bits 4-7 of byte k) for the first 8 tokens. */
static long long tokenWord(const Item *it, const int *flen) {
	long long hl = 0;
	int used = 0, first = -1;
	for (int t = 0; t < it->ntok; t++) {
		if (!flen[t])
			continue;
		used++;
		if (first < 0)
			first = t;
		if (t < 8)
			hl |= (long long) (flen[t] > 15 ? 15 : flen[t]) << (t * 8 + 4);
	}
	if (!it->hasHan && used == 1) {
		int s = it->tok[first].start;
		return NAME_RANGE | ((long long) (s + flen[first]) << 16) | s;
	}
	return hl;
}

static long long matchItem(const Item *it, const jchar *q, int qlen, int digits) {
	int flen[MAX_TOKENS];
	if (!digits) {
		int s = findChars(it->name, it->nameLen, q, qlen, 1);
		if (s >= 0)
			return NAME_RANGE | ((long long) (s + qlen) << 16) | s;
	}
	/* spaces in a letter query only part the syllables */
	jchar packed[qlen + 1];
	int plen = 0;
	for (int i = 0; i < qlen; i++)
		if (q[i] != ' ')
			packed[plen++] = q[i];
	if (plen > 0) {
		for (int t = 0; t < it->ntok; t++) {
			memset(flen, 0, sizeof(flen));
			if (matchTokens(it, t, packed, 0, plen, digits, flen))
				return tokenWord(it, flen);
		}
	}
	if (digits && it->num) {
		/* the number's digits and '+', each keeping its place in the number */
		jchar d[it->numLen + 1];
		int pos[it->numLen + 1], n = 0;
		for (int i = 0; i < it->numLen; i++)
			if ((it->num[i] >= '0' && it->num[i] <= '9') || it->num[i] == '+') {
				pos[n] = i;
				d[n++] = it->num[i];
			}
		int s = findChars(d, n, q, qlen, 0);
		if (s >= 0)
			return MASK_MATCH | ((long long) (pos[s + qlen - 1] + 1) << 16) | pos[s];
	}
	return -1;
}

static jlongArray match(JNIEnv *env, jint ref, jobject query, int digits) {
	int qlen;
	jchar *q = copyChars(env, query, &qlen);
	pthread_mutex_lock(&lock);
	Engine *e = engineOf(ref);
	int n = 0, cap = e ? e->n : 0;
	jlong *ids = malloc((cap + 1) * sizeof(jlong)), *words = malloc((cap + 1) * sizeof(jlong));
	if (e && qlen > 0) {
		for (int i = 0; i < e->n; i++) {
			long long hl = matchItem(&e->items[i], q, qlen, digits);
			if (hl != -1) {
				ids[n] = e->items[i].id;
				words[n++] = hl;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	jlongArray result = (*env)->NewLongArray(env, n * 2);
	(*env)->SetLongArrayRegion(env, result, 0, n, ids);
	(*env)->SetLongArrayRegion(env, result, n, n, words);
	free(ids);
	free(words);
	free(q);
	return result;
}

JNIEXPORT jint JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_newEngine(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	int ref = 0;
	while (ref < engineCount && engines[ref])
		ref++;
	if (ref == engineCount) {
		engines = realloc(engines, (engineCount + 1) * sizeof(Engine *));
		engineCount++;
	}
	engines[ref] = calloc(1, sizeof(Engine));
	pthread_mutex_unlock(&lock);
	return ref + 1;
}

JNIEXPORT void JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_deleteEngine(JNIEnv *env, jclass cls, jint ref) {
	pthread_mutex_lock(&lock);
	Engine *e = engineOf(ref);
	if (e) {
		for (int i = 0; i < e->n; i++) {
			free(e->items[i].name);
			free(e->items[i].num);
			free(e->items[i].latin);
		}
		free(e->items);
		free(e);
		engines[ref - 1] = NULL;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_insertItem(JNIEnv *env, jclass cls,
		jint ref, jobject pinyin, jobject number, jint contactId) {
	pthread_mutex_lock(&lock);
	Engine *e = engineOf(ref);
	if (e) {
		if (e->n == e->cap) {
			e->cap = e->cap ? e->cap * 2 : 64;
			e->items = realloc(e->items, e->cap * sizeof(Item));
		}
		Item *it = &e->items[e->n++];
		it->id = contactId;
		it->name = copyChars(env, pinyin, &it->nameLen);
		it->num = copyChars(env, number, &it->numLen);
		it->ntok = tokenize(env, it->name, it->nameLen, it->tok, &it->latin, &it->hasHan);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlongArray JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_matchDigit(JNIEnv *env, jclass cls,
		jint ref, jobject digits) {
	return match(env, ref, digits, 1);
}

JNIEXPORT jlongArray JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_matchPinyin(JNIEnv *env, jclass cls,
		jint ref, jobject pinyin) {
	return match(env, ref, pinyin, 0);
}

static jobjectArray toStrings(JNIEnv *env, const Token *tok, int n) {
	jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, tok[i].py);
		(*env)->SetObjectArrayElement(env, result, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return result;
}

/* The pinyin of the item's Han name (first 8 tokens), to show after it; null for other names. */
JNIEXPORT jobjectArray JNICALL Java_com_quararex_youni_jni_contacts_ContactSearchEngine_getPinyin(JNIEnv *env, jclass cls,
		jint ref, jint index, jlong pos) {
	jobjectArray result = NULL;
	pthread_mutex_lock(&lock);
	Engine *e = engineOf(ref);
	for (int i = 0; e && i < e->n; i++) {
		Item *it = &e->items[(index + i) % e->n];
		if (it->id == index) {
			if (it->hasHan)
				result = toStrings(env, it->tok, it->ntok < 8 ? it->ntok : 8);
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

static int tokensOf(JNIEnv *env, jstring name, Token *tok, char **latin) {
	int len, hasHan;
	jchar *chars = copyChars(env, name, &len);
	pthread_mutex_lock(&lock);
	int n = tokenize(env, chars ? chars : (jchar *) "", len, tok, latin, &hasHan);
	pthread_mutex_unlock(&lock);
	free(chars);
	return n;
}

/* { full pinyin, initials } of a name */
JNIEXPORT jobjectArray JNICALL Java_com_quararex_youni_jni_contacts_PinyinTool_getPinyinArray(JNIEnv *env, jclass cls, jstring name) {
	Token tok[MAX_TOKENS];
	char *latin;
	int n = tokensOf(env, name, tok, &latin);
	size_t size = 1;
	for (int i = 0; i < n; i++)
		size += strlen(tok[i].py);
	char *full = calloc(size, 1), *head = calloc(n + 1, 1);
	for (int i = 0; i < n; i++) {
		strcat(full, tok[i].py);
		head[i] = tok[i].py[0];
	}
	Token both[2] = { { 0, 0, full, 0 }, { 0, 0, head, 0 } };
	jobjectArray result = toStrings(env, both, 2);
	free(full);
	free(head);
	free(latin);
	return result;
}

/* the pinyin of each part of a name, as an ArrayList<String> */
JNIEXPORT jobject JNICALL Java_com_quararex_youni_jni_contacts_PinyinTool_getPinyinParts(JNIEnv *env, jclass cls, jstring name) {
	Token tok[MAX_TOKENS];
	char *latin;
	int n = tokensOf(env, name, tok, &latin);
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, tok[i].py);
		(*env)->CallBooleanMethod(env, list, add, s);
		(*env)->ExceptionCheck(env);
		(*env)->DeleteLocalRef(env, s);
	}
	free(latin);
	return list;
}
