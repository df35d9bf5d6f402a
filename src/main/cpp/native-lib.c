/*
 * native-lib: the ICMP sweep of ICMPScanner and the Wake-on-LAN packet of WakeOnLAN.
 *
 * Addresses come as ints with the first octet highest, as Connection.ipToInt makes them.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* The listener outlasts the three rounds (the last is sent 5 s after it starts) by 3 s. */
#define LISTEN_MS 8000

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static unsigned short checksum(const unsigned short *data, int length) {
    unsigned long sum = 0;
    for (; length > 1; length -= 2) sum += *data++;
    if (length == 1) sum += *(const unsigned char *) data;
    sum = (sum >> 16) + (sum & 0xFFFF);
    sum += sum >> 16;
    return (unsigned short) ~sum;
}

static int is_ping_socket(int sock) {
    int type = 0;
    socklen_t length = sizeof type;
    getsockopt(sock, SOL_SOCKET, SO_TYPE, &type, &length);
    return type == SOCK_DGRAM;
}

/*
 * An ICMP socket: the datagram ("ping") socket Android gives apps, or a raw one where the kernel
 * refuses that (a closed net.ipv4.ping_group_range). -1 if neither can be had.
 */
JNIEXPORT jint JNICALL
Java_com_evletor_wifiguard_ICMPScanner_create_1socket(JNIEnv *env, jobject thiz) {
    int sock = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP);
    if (sock < 0) sock = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
    return sock;
}

/* One echo request to each address strictly between the network and broadcast addresses. */
JNIEXPORT void JNICALL
Java_com_evletor_wifiguard_ICMPScanner_icmp_1sender(JNIEnv *env, jobject thiz, jint sock, jint ping_id,
                                                    jint network_addr, jint broadcast_addr) {
    if (sock < 0) return;
    unsigned short sequence = 0;
    for (unsigned int addr = (unsigned int) network_addr + 1; addr < (unsigned int) broadcast_addr; addr++) {
        struct icmphdr request;
        memset(&request, 0, sizeof request);
        request.type = ICMP_ECHO;
        request.un.echo.id = htons((unsigned short) ping_id);
        request.un.echo.sequence = htons(++sequence);
        request.checksum = checksum((unsigned short *) &request, sizeof request);

        struct sockaddr_in target;
        memset(&target, 0, sizeof target);
        target.sin_family = AF_INET;
        target.sin_addr.s_addr = htonl(addr);
        sendto(sock, &request, sizeof request, MSG_DONTWAIT, (struct sockaddr *) &target, sizeof target);
    }
}

/*
 * Takes the echo replies to this scanner's requests for LISTEN_MS of real time, calling
 * foundIpCallback with each replying address on this thread, then closes the socket.
 */
JNIEXPORT void JNICALL
Java_com_evletor_wifiguard_ICMPScanner_icmp_1listener(JNIEnv *env, jobject thiz, jint sock, jint ping_id,
                                                      jint broadcast_addr) {
    if (sock < 0) return;
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "foundIpCallback",
                                             "(Ljava/lang/String;)V");
    int ping_socket = is_ping_socket(sock);
    long long end = now_ms() + LISTEN_MS;
    unsigned char packet[1500];

    for (long long left; (left = end - now_ms()) > 0;) {
        struct pollfd pfd = {sock, POLLIN, 0};
        if (poll(&pfd, 1, (int) left) <= 0) continue;

        struct sockaddr_in from;
        socklen_t from_length = sizeof from;
        ssize_t length = recvfrom(sock, packet, sizeof packet, 0, (struct sockaddr *) &from, &from_length);
        if (length <= 0) continue;

        /* A raw socket gives the IP header too; a ping socket only the ICMP message. */
        size_t offset = ping_socket ? 0 : (size_t) ((struct iphdr *) packet)->ihl * 4;
        if ((size_t) length < offset + sizeof(struct icmphdr)) continue;
        struct icmphdr *reply = (struct icmphdr *) (packet + offset);
        if (reply->type != ICMP_ECHOREPLY) continue;
        /* The kernel gives a ping socket's requests an id of its own and routes their replies here. */
        if (!ping_socket && reply->un.echo.id != htons((unsigned short) ping_id)) continue;
        if (from.sin_addr.s_addr == htonl((unsigned int) broadcast_addr)) continue;

        jstring address = (*env)->NewStringUTF(env, inet_ntoa(from.sin_addr));
        (*env)->CallVoidMethod(env, thiz, callback, address);
        (*env)->DeleteLocalRef(env, address);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    close(sock);
}

/* The magic packet, six 0xFF bytes and then the MAC sixteen times, by UDP to port 9 of the address. */
JNIEXPORT void JNICALL
Java_com_evletor_wifiguard_WakeOnLAN_sendWake(JNIEnv *env, jclass clazz, jstring mac_address, jstring ip_address) {
    if (mac_address == NULL || ip_address == NULL) return;
    const char *mac_text = (*env)->GetStringUTFChars(env, mac_address, NULL);
    const char *ip_text = (*env)->GetStringUTFChars(env, ip_address, NULL);
    unsigned int mac[6];
    struct sockaddr_in target;
    memset(&target, 0, sizeof target);
    target.sin_family = AF_INET;
    target.sin_port = htons(9);

    if (sscanf(mac_text, "%x:%x:%x:%x:%x:%x", &mac[0], &mac[1], &mac[2], &mac[3], &mac[4], &mac[5]) == 6
        && inet_pton(AF_INET, ip_text, &target.sin_addr) == 1) {
        unsigned char packet[6 + 16 * 6];
        memset(packet, 0xFF, 6);
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 6; j++) packet[6 + i * 6 + j] = (unsigned char) mac[j];
        }
        int sock = socket(AF_INET, SOCK_DGRAM, 0);
        if (sock >= 0) {
            int broadcast = 1;
            setsockopt(sock, SOL_SOCKET, SO_BROADCAST, &broadcast, sizeof broadcast);
            sendto(sock, packet, sizeof packet, 0, (struct sockaddr *) &target, sizeof target);
            close(sock);
        }
    }
    (*env)->ReleaseStringUTFChars(env, mac_address, mac_text);
    (*env)->ReleaseStringUTFChars(env, ip_address, ip_text);
}
