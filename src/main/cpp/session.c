/*
 * The zone's server and the two links: account create / log in, link sockets, and the session
 * that relays packets between the tunnel and the links by the chosen mode.
 *
 * Messages to the server are text, fields split by '|':
 *   CREATE|user|password|zone|promotion code|version  -> SUCCESS, LOGINSUCCESS or FAIL
 *   HELLO|link|user|password|zone|latency adjust|realtime|version|wifi priority|mobile priority
 *                                      -> OK|session id|address|bytes used|renewal date|balance,
 *                                         AUTHFAIL or ALLOCATEFAIL
 * Tunnel packets travel as 'D', session id (4 bytes), sequence (4 bytes), link (1 byte), packet;
 * the server answers with the same header, so copies that come back twice are dropped by sequence.
 */
#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include "native-lib.h"

#define LINKS 2
#define HEADER 10
#define PACKET_MAX 65536
#define SEEN 4096

enum { REALTIME = 0, FIX_RATE = 1, FAILOVER = 2, AUTO = 3 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int link_fd[LINKS] = {-1, -1};
static int hello_fd[LINKS] = {-1, -1};      /* the socket that last said HELLO on each link */
static int priority[LINKS];
static long long sent_total[LINKS], received_total[LINKS], sent_rate[LINKS], received_rate[LINKS];
static int session_up;
static char jni_ip[FIELD_LEN] = "VPNIPNOTREADY";
static char create_result[FIELD_LEN] = "";
static char start_used[FIELD_LEN], start_renew[FIELD_LEN], start_balance[FIELD_LEN];
static int tunnel_fd = -1;

static void set_text(char *field, const char *value) {
    pthread_mutex_lock(&lock);
    snprintf(field, FIELD_LEN, "%s", value);
    pthread_mutex_unlock(&lock);
}

static jstring get_text(JNIEnv *env, const char *field) {
    char copy[FIELD_LEN];
    pthread_mutex_lock(&lock);
    snprintf(copy, sizeof copy, "%s", field);
    pthread_mutex_unlock(&lock);
    return new_string(env, copy);
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

/* The zone's server, from the DOUBLINKS_SERVER setting (host:port); resolved once per use. */
struct server {
    struct sockaddr_storage addr;
    socklen_t len;
    int known;
};

static void find_server(struct server *server) {
    const char *setting = getenv("DOUBLINKS_SERVER");
    char host[FIELD_LEN];
    server->known = 0;
    if (!setting || !strchr(setting, ':')) return;
    snprintf(host, sizeof host, "%s", setting);
    char *port = strrchr(host, ':');
    *port++ = 0;
    struct addrinfo hints = {0}, *found;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, port, &hints, &found) != 0) return;
    memcpy(&server->addr, found->ai_addr, found->ai_addrlen);
    server->len = found->ai_addrlen;
    server->known = 1;
    freeaddrinfo(found);
}

static void send_to_server(int fd, const struct server *server, const void *data, size_t len) {
    if (fd >= 0 && server->known)
        sendto(fd, data, len, MSG_DONTWAIT, (const struct sockaddr *) &server->addr, server->len);
}

/* Waits up to timeout_ms for a datagram on fd; gives its length or -1. */
static int receive(int fd, char *buf, int size, int timeout_ms) {
    struct pollfd p = {fd, POLLIN, 0};
    if (poll(&p, 1, timeout_ms) <= 0) return -1;
    int n = recv(fd, buf, size - 1, MSG_DONTWAIT);
    if (n >= 0) buf[n] = 0;
    return n;
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_stringFromJNI(JNIEnv *env, jclass cls) {
    return socket(AF_INET, SOCK_DGRAM, 0);
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_UpdateNewSocket(JNIEnv *env, jclass cls, jint link, jint fd) {
    if (link < 0 || link >= LINKS) return -1;
    pthread_mutex_lock(&lock);
    if (link_fd[link] >= 0 && link_fd[link] != fd) close(link_fd[link]);
    link_fd[link] = fd;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_UpdateNewSocketLoss(JNIEnv *env, jclass cls, jint link) {
    if (link < 0 || link >= LINKS) return -1;
    pthread_mutex_lock(&lock);
    if (link_fd[link] >= 0) close(link_fd[link]);
    link_fd[link] = -1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_SetLinkPriority(JNIEnv *env, jclass cls, jint link, jint value) {
    if (link < 0 || link >= LINKS) return new_string(env, "FAIL");
    pthread_mutex_lock(&lock);
    priority[link] = value;
    pthread_mutex_unlock(&lock);
    return new_string(env, "SUCCESS");
}

/* Asks the zone's server to create the account, or to log in when it exists. */
JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_VPNandUDPV2Create(JNIEnv *env, jclass cls, jstring dir, jint fd,
        jstring user, jstring pw, jstring location, jstring extra, jstring version, jint wifi_priority,
        jint mobile_priority, jint latency, jint algo, jint wifi_rate, jint mobile_rate) {
    char d[PATH_LEN], u[FIELD_LEN], p[FIELD_LEN], l[FIELD_LEN], e[FIELD_LEN], v[FIELD_LEN];
    char request[6 * FIELD_LEN], answer[FIELD_LEN] = "FAIL", reply[FIELD_LEN];
    copy_jstring(env, dir, d, sizeof d);
    copy_jstring(env, user, u, sizeof u);
    copy_jstring(env, pw, p, sizeof p);
    copy_jstring(env, location, l, sizeof l);
    copy_jstring(env, extra, e, sizeof e);
    copy_jstring(env, version, v, sizeof v);
    set_text(create_result, "PENDING");
    snprintf(request, sizeof request, "CREATE|%s|%s|%s|%s|%s", u, p, l, e, v);
    struct server server;
    find_server(&server);
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    for (int tries = 0; tries < 3; tries++) {
        send_to_server(s, &server, request, strlen(request));
        if (receive(s, reply, sizeof reply, 1000) > 0) {
            snprintf(answer, sizeof answer, "%s", reply);
            break;
        }
    }
    close(s);
    if (!strcmp(answer, "SUCCESS") || !strcmp(answer, "LOGINSUCCESS")) {
        char upz[UPZ_FIELDS][FIELD_LEN];
        snprintf(upz[0], FIELD_LEN, "%s", u);
        snprintf(upz[1], FIELD_LEN, "%s", p);
        snprintf(upz[2], FIELD_LEN, "%s", l);
        snprintf(upz[3], FIELD_LEN, "%d", latency);
        snprintf(upz[4], FIELD_LEN, "%d", algo);
        snprintf(upz[5], FIELD_LEN, "%d", wifi_priority);
        snprintf(upz[6], FIELD_LEN, "%d", mobile_priority);
        snprintf(upz[7], FIELD_LEN, "%d", wifi_rate);
        snprintf(upz[8], FIELD_LEN, "%d", mobile_rate);
        if (!write_fields(d, "UPZ", upz, UPZ_FIELDS)) snprintf(answer, sizeof answer, "FAIL");
    } else {
        snprintf(answer, sizeof answer, "FAIL");
    }
    set_text(create_result, answer);
    return new_string(env, answer);
}

JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_GetCreateResult(JNIEnv *env, jclass cls) {
    return get_text(env, create_result);
}

JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_GetJNIIP(JNIEnv *env, jclass cls) {
    return get_text(env, jni_ip);
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_SetJNIFD(JNIEnv *env, jclass cls, jint fd) {
    pthread_mutex_lock(&lock);
    tunnel_fd = fd;
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint counter(jint link, long long *values, int reset) {
    jint out = -1;
    if (link < 0 || link >= LINKS) return -1;
    pthread_mutex_lock(&lock);
    if (session_up) {
        out = (jint) values[link];
        if (reset) values[link] = 0;
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ByteRateReceiveFromJNI(JNIEnv *env, jclass cls, jint link) {
    return counter(link, received_rate, 1);
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ByteRateSentFromJNI(JNIEnv *env, jclass cls, jint link) {
    return counter(link, sent_rate, 1);
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ByteReceiveFromJNI(JNIEnv *env, jclass cls, jint link) {
    return counter(link, received_total, 0);
}

JNIEXPORT jint JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_ByteSentFromJNI(JNIEnv *env, jclass cls, jint link) {
    return counter(link, sent_total, 0);
}

/* The server's figures at session start and this session's bytes, for WriteBytesHistory. */
int session_bytes_known(char *used, char *renew, char *balance, long long *session_bytes) {
    pthread_mutex_lock(&lock);
    int known = session_up;
    if (known) {
        snprintf(used, FIELD_LEN, "%s", start_used);
        snprintf(renew, FIELD_LEN, "%s", start_renew);
        snprintf(balance, FIELD_LEN, "%s", start_balance);
        *session_bytes = 0;
        for (int i = 0; i < LINKS; i++) *session_bytes += sent_total[i] + received_total[i];
    }
    pthread_mutex_unlock(&lock);
    return known;
}

/*
 * Picks the links for one packet from the tunnel into chosen[]; gives how many.
 * Realtime sends on every live link; Failover on the priority-1 link while it lives (WiFi when
 * neither or both have it); Fix Rate and Auto share packets by weight, smooth weighted round
 * robin: Fix Rate in the ratio WiFiRate:MobileRate, Auto by each link's rate over the last second.
 */
static int credit[LINKS];
static int choose_links(int mode, const int *live, const long long *weight, int *chosen) {
    int count = 0;
    for (int i = 0; i < LINKS; i++) if (live[i]) chosen[count++] = i;
    if (count < 2 || mode == REALTIME) return count;
    if (mode == FAILOVER) {
        int first = priority[1] == 1 && priority[0] != 1 ? 1 : 0;
        chosen[0] = first;
        return 1;
    }
    long long sum = weight[0] + weight[1];
    for (int i = 0; i < LINKS; i++) credit[i] += weight[i];
    chosen[0] = credit[1] > credit[0] ? 1 : 0;
    credit[chosen[0]] -= sum;
    return 1;
}

/* Sends HELLO on each live link that has not said it on its current socket. */
static void say_hello(const struct server *server, const char *hello_format) {
    char hello[8 * FIELD_LEN];
    for (int i = 0; i < LINKS; i++) {
        if (link_fd[i] < 0 || hello_fd[i] == link_fd[i]) continue;
        snprintf(hello, sizeof hello, hello_format, i);
        send_to_server(link_fd[i], server, hello, strlen(hello));
        hello_fd[i] = link_fd[i];
    }
}

/* Handles the server's answer to HELLO; gives 1 once the session has its address. */
static int take_answer(const char *reply, unsigned int *sid) {
    char fields[6][FIELD_LEN] = {{0}};
    int n = sscanf(reply, "%127[^|]|%127[^|]|%127[^|]|%127[^|]|%127[^|]|%127[^|]",
            fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
    if (!strcmp(fields[0], "AUTHFAIL")) set_text(jni_ip, "VPNAUTHFAIL");
    else if (!strcmp(fields[0], "ALLOCATEFAIL")) set_text(jni_ip, "VPNALLOCATEFAIL");
    if (n < 6 || strcmp(fields[0], "OK")) return 0;
    pthread_mutex_lock(&lock);
    *sid = (unsigned int) strtoul(fields[1], NULL, 10);
    snprintf(start_used, FIELD_LEN, "%s", fields[3]);
    snprintf(start_renew, FIELD_LEN, "%s", fields[4]);
    snprintf(start_balance, FIELD_LEN, "%s", fields[5]);
    session_up = 1;
    snprintf(jni_ip, FIELD_LEN, "%s", fields[2]);
    pthread_mutex_unlock(&lock);
    return 1;
}

/*
 * Runs the session on the caller's thread: reads the stored account, asks the server over the
 * live links, then relays between the tunnel (once SetJNIFD gives it) and the links. It ends when
 * SetJNIFD takes the tunnel away again (-1).
 */
JNIEXPORT jstring JNICALL
Java_com_ZalreVio_DoubLinksLIB_MainActivity_VPNandUDPV2(JNIEnv *env, jclass cls, jstring dir, jint fd,
        jboolean realtime, jint algo, jint wifi_rate, jint mobile_rate, jstring version, jint wifi_priority,
        jint mobile_priority) {
    char d[PATH_LEN], v[FIELD_LEN], upz[UPZ_FIELDS][FIELD_LEN], hello_format[8 * FIELD_LEN];
    static char packet[PACKET_MAX];
    static unsigned int seen[SEEN];
    unsigned int sid = 0, seq = 0;
    copy_jstring(env, dir, d, sizeof d);
    copy_jstring(env, version, v, sizeof v);
    if (!read_fields(d, "UPZ", upz, UPZ_FIELDS) || !upz[0][0]) {
        set_text(jni_ip, "VPNREADUPZFAIL");
        return new_string(env, "VPNREADUPZFAIL");
    }
    set_text(jni_ip, "VPNIPNOTREADY");
    struct server server;
    find_server(&server);
    snprintf(hello_format, sizeof hello_format, "HELLO|%%d|%s|%s|%s|%s|%d|%s|%d|%d",
            upz[0], upz[1], upz[2], upz[3], realtime ? 1 : 0, v, wifi_priority, mobile_priority);
    pthread_mutex_lock(&lock);
    priority[0] = wifi_priority;
    priority[1] = mobile_priority;
    pthread_mutex_unlock(&lock);

    long long fix_weight[LINKS] = {wifi_rate, mobile_rate}, auto_weight[LINKS] = {1, 1};
    long long window_start = now_ms(), window_received[LINKS] = {0, 0}, last_hello = 0;
    int tunnel_given = 0;
    for (;;) {
        struct pollfd polls[LINKS + 1];
        int fds[LINKS + 1], count = 0;
        pthread_mutex_lock(&lock);
        if (tunnel_fd >= 0) tunnel_given = 1;
        else if (tunnel_given) {
            pthread_mutex_unlock(&lock);
            return new_string(env, "VPNSTOP");
        }
        int up = session_up;
        if (!up && now_ms() - last_hello > 1000) {
            hello_fd[0] = hello_fd[1] = -1;   /* no answer yet: ask again on every live link */
            last_hello = now_ms();
        }
        say_hello(&server, hello_format);
        for (int i = 0; i < LINKS; i++) if (link_fd[i] >= 0) fds[count++] = link_fd[i];
        if (up && tunnel_fd >= 0) fds[count++] = tunnel_fd;
        pthread_mutex_unlock(&lock);
        for (int i = 0; i < count; i++) polls[i] = (struct pollfd) {fds[i], POLLIN, 0};
        if (poll(polls, count, 100) < 0 || count == 0) usleep(100000);

        if (now_ms() - window_start >= 1000) {
            for (int i = 0; i < LINKS; i++) {
                auto_weight[i] = received_total[i] - window_received[i] + 1;
                window_received[i] = received_total[i];
            }
            window_start = now_ms();
        }
        for (int p = 0; p < count; p++) {
            if (!(polls[p].revents & POLLIN)) continue;
            pthread_mutex_lock(&lock);
            if (polls[p].fd == tunnel_fd) {
                int n = read(tunnel_fd, packet + HEADER, PACKET_MAX - HEADER);
                int live[LINKS], chosen[LINKS];
                for (int i = 0; i < LINKS; i++) live[i] = link_fd[i] >= 0;
                int links = n > 0 ? choose_links(algo, live, algo == AUTO ? auto_weight : fix_weight, chosen) : 0;
                seq++;
                for (int c = 0; c < links; c++) {
                    int i = chosen[c];
                    unsigned int net_sid = htonl(sid), net_seq = htonl(seq);
                    packet[0] = 'D';
                    memcpy(packet + 1, &net_sid, 4);
                    memcpy(packet + 5, &net_seq, 4);
                    packet[9] = (char) i;
                    send_to_server(link_fd[i], &server, packet, n + HEADER);
                    sent_total[i] += n + HEADER;
                    sent_rate[i] += n + HEADER;
                }
            } else {
                int i = polls[p].fd == link_fd[0] ? 0 : polls[p].fd == link_fd[1] ? 1 : -1;
                int n = i < 0 ? -1 : recv(polls[p].fd, packet, PACKET_MAX - 1, MSG_DONTWAIT);
                if (n > 0 && packet[0] != 'D') {
                    packet[n] = 0;
                    pthread_mutex_unlock(&lock);
                    if (!up && take_answer(packet, &sid)) up = 1;
                    pthread_mutex_lock(&lock);
                    if (!strcmp(jni_ip, "VPNAUTHFAIL") || !strcmp(jni_ip, "VPNALLOCATEFAIL")) {
                        pthread_mutex_unlock(&lock);
                        return get_text(env, jni_ip);
                    }
                } else if (n >= HEADER) {
                    unsigned int net_seq;
                    memcpy(&net_seq, packet + 5, 4);
                    received_total[i] += n;
                    received_rate[i] += n;
                    if (seen[ntohl(net_seq) % SEEN] != ntohl(net_seq) && tunnel_fd >= 0) {
                        seen[ntohl(net_seq) % SEEN] = ntohl(net_seq);
                        if (write(tunnel_fd, packet + HEADER, n - HEADER) < 0) perror("tunnel write");
                    }
                }
            }
            pthread_mutex_unlock(&lock);
        }
    }
}
