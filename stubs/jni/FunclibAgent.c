/*
 * Stand-in for libFunclibAgent.so, the JNI side of the TSEE platform client (lib.FunclibAgent).
 * There is no platform behind it: init, free, logout and callback registration succeed; a login
 * finds no server and is reported as TPS_MSG_RSP_LOGIN_FAILED (0x2002) through the agent's own
 * onMsgRspCallBack, from a thread attached to the JVM; watch, PTZ and talk fail.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define TPS_MSG_RSP_LOGIN_FAILED 0x2002

static JavaVM *jvm;
static jobject agent;
static jmethodID onMsg;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static void *report_login_failed(void *arg) {
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != 0)
		return NULL;
	if (agent != NULL && onMsg != NULL) {
		jbyteArray data = (*env)->NewByteArray(env, 0);
		(*env)->CallIntMethod(env, agent, onMsg, TPS_MSG_RSP_LOGIN_FAILED, data, 0);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void keep_agent(JNIEnv *env, jobject thiz) {
	if (agent != NULL)
		(*env)->DeleteGlobalRef(env, agent);
	agent = (*env)->NewGlobalRef(env, thiz);
	onMsg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onMsgRspCallBack", "(I[BI)I");
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1init(JNIEnv *env, jobject thiz) {
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1Free(JNIEnv *env, jobject thiz) {
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1SetMsgRspCallBack(JNIEnv *env, jobject thiz, jobject cb) {
	keep_agent(env, thiz);
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1Login(JNIEnv *env, jobject thiz, jstring user, jstring pwd, jint ip, jshort port) {
	pthread_t t;
	keep_agent(env, thiz);
	if (pthread_create(&t, NULL, report_login_failed, NULL) != 0)
		return -1;
	pthread_detach(t);
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1Logout(JNIEnv *env, jobject thiz) {
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1AddWatch(JNIEnv *env, jobject thiz, jstring devId, jint stream) {
	return -1;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1StopWatch(JNIEnv *env, jobject thiz, jstring devId) {
	return 0;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1PTZAction(JNIEnv *env, jobject thiz, jstring devId, jstring xml) {
	return -1;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1StartTalk(JNIEnv *env, jobject thiz, jstring devId) {
	return -1;
}

JNIEXPORT jint JNICALL Java_lib_FunclibAgent_FC_1StopTalk(JNIEnv *env, jobject thiz, jstring devId) {
	return 0;
}
