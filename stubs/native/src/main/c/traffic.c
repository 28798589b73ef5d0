/*
 * Stand-in for libtraffic, the native half of Driver/TrafficDriver/TrafficFlowQuery, which is not
 * in the tree. The original holds the carriers' tables (areas, and the SMS each carrier's query
 * service answers) and sends the query SMS; those tables are not to be had, and none is made up
 * here. What the callers get:
 *
 *   queryAreaCode       the area list: one area, "*" with the one city "*" (any area), so the
 *                       carrier screen has an entry to show and to select.
 *   changeSmsQueryCode  stores the query code through TrafficFlowQuery.setSmsQueryCode: the plan
 *                       flag (getDataPlanFlag) with the chosen province and city, as
 *                       "flag/province/city"; an empty code when the flag is -1 (no such plan).
 *   sendQueryMessage    the query is handed to no carrier: it is written to the log (tag
 *                       "traffic") with the stored code. The reply the app waits for is an SMS from
 *                       the carrier's number, which TrafficService parses; on an emulator it can be
 *                       sent with `adb emu sms send`.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define QUERY   "com/lorsalix/backuphelper/Driver/TrafficDriver/TrafficFlowQuery"
#define ANY     "*"

static const char *chars(JNIEnv *env, jstring str)
{
    return str != NULL ? (*env)->GetStringUTFChars(env, str, NULL) : "";
}

static void freeChars(JNIEnv *env, jstring str, const char *utf)
{
    if (str != NULL)
        (*env)->ReleaseStringUTFChars(env, str, utf);
}

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_Driver_TrafficDriver_TrafficFlowQuery_changeSmsQueryCode(
    JNIEnv *env, jclass cls, jobject context, jint flag, jstring province, jstring city)
{
    jmethodID   set  = (*env)->GetStaticMethodID(env, cls, "setSmsQueryCode", "(Landroid/content/Context;Ljava/lang/String;)V");
    const char *p    = chars(env, province);
    const char *c    = chars(env, city);
    size_t      size = strlen(p) + strlen(c) + 16;
    char       *code = malloc(size);

    if (code != NULL)
    {
        if (flag < 0)
            code[0] = '\0';
        else
            snprintf(code, size, "%d/%s/%s", (int)flag, p, c);
        (*env)->CallStaticVoidMethod(env, cls, set, context, (*env)->NewStringUTF(env, code));
        free(code);
    }
    freeChars(env, province, p);
    freeChars(env, city, c);
}

JNIEXPORT void JNICALL Java_com_lorsalix_backuphelper_Driver_TrafficDriver_TrafficFlowQuery_sendQueryMessage(
    JNIEnv *env, jclass cls, jobject context)
{
    jmethodID get  = (*env)->GetStaticMethodID(env, cls, "getSmsQueryCode", "(Landroid/content/Context;)Ljava/lang/String;");
    jstring   code = (jstring)(*env)->CallStaticObjectMethod(env, cls, get, context);
    jclass    log;
    jstring   text;
    char     *line;

    if ((*env)->ExceptionCheck(env))
        return;
    {
        const char *utf  = chars(env, code);
        size_t      size = strlen(utf) + 64;
        line = malloc(size);
        if (line != NULL)
            snprintf(line, size, "query SMS not sent (no carrier service), code %s", utf);
        freeChars(env, code, utf);
    }
    if (line == NULL)
        return;
    log  = (*env)->FindClass(env, "android/util/Log");
    text = (*env)->NewStringUTF(env, line);
    free(line);
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
                                (*env)->NewStringUTF(env, "traffic"), text);
}

JNIEXPORT jobject JNICALL Java_com_lorsalix_backuphelper_Driver_TrafficDriver_TrafficFlowQuery_queryAreaCode(
    JNIEnv *env, jclass cls, jobject context)
{
    jclass  mapClass  = (*env)->FindClass(env, "java/util/LinkedHashMap");
    jclass  listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject map       = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    jobject cities    = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));

    (*env)->CallBooleanMethod(env, cities, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"),
                              (*env)->NewStringUTF(env, ANY));
    (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                             (*env)->NewStringUTF(env, ANY), cities);
    return map;
}
