/*
 * JNI library "SerialPort" of ru.rallavo.plugin.fdcomm.FdCommPlugin.SerialPort:
 * opens a tty in raw mode at a given baud rate, waits for its input and closes it.
 * Each port keeps its descriptor in the java.io.FileDescriptor of its field mFd.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

#define PORT_METHOD(name) Java_ru_rallavo_plugin_fdcomm_FdCommPlugin_00024SerialPort_##name

#define RATE(n) case n: return B##n;

static speed_t baud_rate(jint rate) {
    switch (rate) {
    RATE(50) RATE(75) RATE(110) RATE(134) RATE(150) RATE(200) RATE(300) RATE(600) RATE(1200)
    RATE(1800) RATE(2400) RATE(4800) RATE(9600) RATE(19200) RATE(38400) RATE(57600) RATE(115200)
    RATE(230400) RATE(460800) RATE(500000) RATE(576000) RATE(921600) RATE(1000000) RATE(1152000)
    RATE(1500000) RATE(2000000) RATE(2500000) RATE(3000000) RATE(3500000) RATE(4000000)
    default: return B0;
    }
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on the JDK. */
static jfieldID descriptor_field(JNIEnv *env) {
    static jfieldID field;
    if (field == NULL) {
        jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
        field = (*env)->GetFieldID(env, cls, "descriptor", "I");
        if (field == NULL) {
            (*env)->ExceptionClear(env);
            field = (*env)->GetFieldID(env, cls, "fd", "I");
        }
    }
    return field;
}

static jobject port_descriptor(JNIEnv *env, jobject port) {
    jclass cls = (*env)->GetObjectClass(env, port);
    jfieldID field = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
    return (*env)->GetObjectField(env, port, field);
}

static int descriptor_fd(JNIEnv *env, jobject descriptor) {
    return (*env)->GetIntField(env, descriptor, descriptor_field(env));
}

JNIEXPORT jobject JNICALL PORT_METHOD(nativeSerialPortOpen)(JNIEnv *env, jobject port, jstring path, jint baudrate) {
    speed_t speed = baud_rate(baudrate);
    if (speed == B0) {
        return NULL;
    }

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    /* O_NONBLOCK: don't wait for a carrier before CLOCAL is set */
    int fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }

    struct termios cfg;
    if (tcgetattr(fd, &cfg) == 0) {
        cfmakeraw(&cfg);
        cfg.c_cflag |= CLOCAL | CREAD;
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (tcsetattr(fd, TCSANOW, &cfg) == 0 && fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK) == 0) {
            jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
            jobject descriptor = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
            (*env)->SetIntField(env, descriptor, descriptor_field(env), fd);
            return descriptor;
        }
    }
    close(fd); /* not a tty, or its settings were refused */
    return NULL;
}

JNIEXPORT jboolean JNICALL PORT_METHOD(nativeSerialPortPoll)(JNIEnv *env, jobject port, jint timeout) {
    struct pollfd p = { .fd = descriptor_fd(env, port_descriptor(env, port)), .events = POLLIN };
    return poll(&p, 1, timeout) > 0 && (p.revents & POLLIN);
}

/* The JDK's FileInputStream.close already closes the fd and sets it to -1; Android's leaves it open. */
JNIEXPORT jint JNICALL PORT_METHOD(nativeSerialPortClose)(JNIEnv *env, jobject port) {
    jobject descriptor = port_descriptor(env, port);
    int fd = descriptor_fd(env, descriptor);
    if (fd < 0) {
        return 0;
    }
    (*env)->SetIntField(env, descriptor, descriptor_field(env), -1);
    return close(fd);
}
