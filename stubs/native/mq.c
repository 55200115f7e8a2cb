/*
 * Stand-in for the two MQ native libraries the MQ tests load: libchannel (MQChannelTest's
 * queueManagerInfo2) and libqueue (MQLocalQueueTest's queueManagerInfo1). No queue manager runs
 * here: the queue managers, channels and queues, with their counters, are read from mq.txt in the
 * test's homeDir (the MQ installation; stubs/data/mq holds one), or, before the test has one, from
 * the file named at build time (MQ_DATA). A queue manager asked for that is not Running fails like a
 * refused connection: errorMsg is set and false returned. Built by stubs/native/build.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAXROWS 512

struct row { char qm[64], name[128], conn[128]; jlong v[6]; };

static void set_error(JNIEnv *env, jobject self, const char *msg)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "errorMsg", "Ljava/lang/String;");
	if (f)
		(*env)->SetObjectField(env, self, f, (*env)->NewStringUTF(env, msg));
}

static FILE *open_data(JNIEnv *env, jobject self)
{
	char path[1024];
	jstring home = NULL;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "homeDir", "Ljava/lang/String;");
	if (f)
		home = (jstring) (*env)->GetObjectField(env, self, f);
	else
		(*env)->ExceptionClear(env);
	if (home) {
		const char *s = (*env)->GetStringUTFChars(env, home, NULL);
		snprintf(path, sizeof path, "%s/mq.txt", s);
		(*env)->ReleaseStringUTFChars(env, home, s);
	} else
		snprintf(path, sizeof path, "%s", MQ_DATA);
	return fopen(path, "r");
}

static int asked(JNIEnv *env, jobjectArray qms, const char *name)
{
	int found = 0;
	for (jsize j = 0; j < (*env)->GetArrayLength(env, qms) && !found; j++) {
		jstring q = (jstring) (*env)->GetObjectArrayElement(env, qms, j);
		const char *s = (*env)->GetStringUTFChars(env, q, NULL);
		found = !strcmp(s, name);
		(*env)->ReleaseStringUTFChars(env, q, s);
	}
	return found;
}

/* Reads the rows of one kind ("channel": name, connection, 6 counters; "queue": name, 2 counters)
 * of the queue managers asked for that run. Returns the row count, or -1 when the data cannot be
 * read; *ok is 0 (errorMsg set) when a queue manager asked for does not run. */
static int collect(JNIEnv *env, jobject self, jobjectArray qms, const char *kind, struct row *rows, int *ok)
{
	char line[1024], word[64], up[64][64], status[64];
	int nup = 0, n = 0, kept = 0;
	struct row r;
	FILE *fp = open_data(env, self);
	if (!fp) {
		set_error(env, self, "Cannot read the queue manager data (mq.txt)");
		return -1;
	}
	while (fgets(line, sizeof line, fp) && n < MAXROWS) {
		memset(&r, 0, sizeof r);
		if (sscanf(line, "%63s", word) != 1)
			continue;
		if (!strcmp(word, "qmgr") && nup < 64 && sscanf(line, "%*s %63s %63s", up[nup], status) == 2
				&& !strcmp(status, "Running") && asked(env, qms, up[nup]))
			nup++;
		else if (strcmp(word, kind))
			continue;
		else if (!strcmp(kind, "channel") && sscanf(line, "%*s %63s %127s %127s %ld %ld %ld %ld %ld %ld",
				r.qm, r.name, r.conn, &r.v[0], &r.v[1], &r.v[2], &r.v[3], &r.v[4], &r.v[5]) == 9)
			rows[n++] = r;
		else if (!strcmp(kind, "queue") && sscanf(line, "%*s %63s %127s %ld %ld", r.qm, r.name, &r.v[0], &r.v[1]) == 4)
			rows[n++] = r;
	}
	fclose(fp);
	for (int i = 0; i < n; i++)
		for (int j = 0; j < nup; j++)
			if (!strcmp(rows[i].qm, up[j])) {
				rows[kept++] = rows[i];
				break;
			}
	*ok = nup == (*env)->GetArrayLength(env, qms);
	if (!*ok)
		set_error(env, self, "Cannot connect to a queue manager: it is not running");
	return kept;
}

static jstring joined(JNIEnv *env, struct row *rows, int n, int field)
{
	static char buf[MAXROWS * 130];
	buf[0] = 0;
	for (int i = 0; i < n; i++) {
		if (i)
			strcat(buf, "#");
		strcat(buf, field == 0 ? rows[i].name : field == 1 ? rows[i].conn : rows[i].qm);
	}
	return (*env)->NewStringUTF(env, buf);
}

static jlongArray column(JNIEnv *env, struct row *rows, int n, int c)
{
	jlong vals[MAXROWS];
	jlongArray a = (*env)->NewLongArray(env, n);
	for (int i = 0; i < n; i++)
		vals[i] = rows[i].v[c];
	(*env)->SetLongArrayRegion(env, a, 0, n, vals);
	return a;
}

JNIEXPORT jboolean JNICALL Java_MQChannelTest_queueManagerInfo2(JNIEnv *env, jobject self, jobjectArray qms)
{
	static struct row rows[MAXROWS];
	int ok, n = collect(env, self, qms, "channel", rows, &ok);
	if (n < 0)
		return JNI_FALSE;
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getMqChannelMeasures",
			"(Ljava/lang/String;Ljava/lang/String;[J[J[J[J[J[J)V");
	(*env)->CallVoidMethod(env, self, cb, joined(env, rows, n, 0), joined(env, rows, n, 1), column(env, rows, n, 0),
			column(env, rows, n, 1), column(env, rows, n, 2), column(env, rows, n, 3), column(env, rows, n, 4),
			column(env, rows, n, 5));
	return ok && !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL Java_MQLocalQueueTest_queueManagerInfo1(JNIEnv *env, jobject self, jobjectArray qms)
{
	static struct row rows[MAXROWS];
	int ok, n = collect(env, self, qms, "queue", rows, &ok);
	if (n < 0)
		return JNI_FALSE;
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getMQLocalQMeasures",
			"(Ljava/lang/String;Ljava/lang/String;[J[J)V");
	(*env)->CallVoidMethod(env, self, cb, joined(env, rows, n, 0), joined(env, rows, n, 2), column(env, rows, n, 0),
			column(env, rows, n, 1));
	return ok && !(*env)->ExceptionCheck(env);
}
