/*
 * Stand-in for the native library TDHardWareReader, which can't be had here. It implements the
 * two natives of org.apache.catalina.loader.TDHardWareReader on Linux and reads this machine's
 * real values: the serial of the disk that holds a path (or of a block device given by its
 * path), and the CPU's identity from /proc/cpuinfo. Where the machine has none, it answers "".
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <unistd.h>

/* Reads the first line of a file into buf, without its line end; returns 0 when there is none. */
static int read_line(const char *file, char *buf, size_t size) {
    FILE *f = fopen(file, "r");
    int ok = f != NULL && fgets(buf, (int) size, f) != NULL;
    if (f != NULL) {
        fclose(f);
    }
    if (ok) {
        buf[strcspn(buf, "\r\n")] = '\0';
    }
    return ok && buf[0] != '\0';
}

static void disk_serial(const char *path, char *serial, size_t size) {
    struct stat st;
    char link[64], dir[PATH_MAX], file[PATH_MAX + 16];
    serial[0] = '\0';
    if (stat(path, &st) != 0) {
        return;
    }
    dev_t dev = S_ISBLK(st.st_mode) ? st.st_rdev : st.st_dev;
    snprintf(link, sizeof link, "/sys/dev/block/%u:%u", major(dev), minor(dev));
    if (realpath(link, dir) == NULL) {
        return;
    }
    snprintf(file, sizeof file, "%s/partition", dir);
    if (access(file, F_OK) == 0) {
        *strrchr(dir, '/') = '\0';
    }
    snprintf(file, sizeof file, "%s/serial", dir);
    if (!read_line(file, serial, size)) {
        snprintf(file, sizeof file, "%s/device/serial", dir);
        if (!read_line(file, serial, size)) {
            serial[0] = '\0';
        }
    }
}

/* The value of a "key : value" line of /proc/cpuinfo, or "" when it has no such line. */
static void cpuinfo(const char *key, char *value, size_t size) {
    char line[512];
    FILE *f = fopen("/proc/cpuinfo", "r");
    value[0] = '\0';
    while (f != NULL && fgets(line, sizeof line, f) != NULL) {
        char *colon = strchr(line, ':');
        size_t len = strlen(key);
        if (colon != NULL && strncmp(line, key, len) == 0 && strspn(line + len, " \t") == (size_t) (colon - line - len)) {
            colon += strspn(colon + 1, " \t") + 1;
            colon[strcspn(colon, "\r\n")] = '\0';
            snprintf(value, size, "%s", colon);
            break;
        }
    }
    if (f != NULL) {
        fclose(f);
    }
}

JNIEXPORT jstring JNICALL Java_org_apache_catalina_loader_TDHardWareReader_getHardDiskSerialNumber(
        JNIEnv *env, jclass cls, jstring partition) {
    char serial[256] = "";
    if (partition != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, partition, NULL);
        disk_serial(path, serial, sizeof serial);
        (*env)->ReleaseStringUTFChars(env, partition, path);
    }
    return (*env)->NewStringUTF(env, serial);
}

/* The CPU's serial where Linux exposes one (Serial), else its vendor, family, model and stepping. */
JNIEXPORT jstring JNICALL Java_org_apache_catalina_loader_TDHardWareReader_getCpuSerialNumber(
        JNIEnv *env, jclass cls) {
    char id[512] = "", vendor[128], family[32], model[32], stepping[32];
    cpuinfo("Serial", id, sizeof id);
    if (id[0] == '\0') {
        cpuinfo("vendor_id", vendor, sizeof vendor);
        cpuinfo("cpu family", family, sizeof family);
        cpuinfo("model", model, sizeof model);
        cpuinfo("stepping", stepping, sizeof stepping);
        if (vendor[0] != '\0') {
            snprintf(id, sizeof id, "%s-%s-%s-%s", vendor, family, model, stepping);
        }
    }
    return (*env)->NewStringUTF(env, id);
}
