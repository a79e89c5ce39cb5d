/*
 * libstrikefour: the computer opponent of StrikeFour (natives of com.obdelio.StrikeFour.StrikeFourAI).
 *
 * Board from Java: 49 ints, index row*7+column, row 0 the bottom row; -1 = side to move (the
 * computer), 1 = the other player, 0 = empty. Four in a row in any direction wins.
 *
 * Inside, a position is two bitboards (bit column*8+row; row 7 of each column is an always-empty
 * guard): cur = stones of the side to move, mask = all stones. The search is a negamax alpha-beta
 * with iterative deepening, centre-first move ordering, a transposition table and a count of open
 * four-cell windows at the leaves. A win after n stones in all scores WIN - n, so quicker wins and
 * later losses score better, and a score does not depend on where the search started.
 */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef uint64_t u64;

#define W 7
#define H 7
#define WIN 10000
#define INF 30000

#define BOTTOM 0x01010101010101ULL          /* row 0 of each column */
#define FULL   0x7F7F7F7F7F7F7FULL          /* rows 0..6 of each column */
#define COL(c) (0x7FULL << ((c) * 8))
#define TOP(c) (1ULL << ((c) * 8 + 6))

static const int order[W] = {3, 2, 4, 1, 5, 0, 6};

/* ---- transposition table ---- */
#define TT_BITS 20
#define TT_SIZE (1 << TT_BITS)
enum { EXACT = 0, LOWER = 1, UPPER = 2 };
typedef struct {
    u64 key;                 /* cur + mask + BOTTOM: unique per position */
    uint16_t gen;            /* entry counts only when equal to the current generation */
    int16_t score;
    int8_t depth, flag, move, pad;
} Entry;
static Entry tt[TT_SIZE];
static volatile unsigned tt_gen = 1;   /* clearCache() empties the table by moving to a new generation */
static uint16_t gen_now = 1;
static long nodes;

/* ---- opening database ---- */
typedef struct { u64 cur, mask; int col; } Opening;
static Opening *openings;
static int opening_count;

/* ---- evaluation windows: every line of four cells ---- */
static u64 windows[100];
static int window_count;

static void init_windows(void)
{
    static const int dc[4] = {1, 0, 1, 1}, dr[4] = {0, 1, 1, -1};
    int d, c, r, k;
    if (window_count) return;
    for (d = 0; d < 4; d++)
        for (c = 0; c < W; c++)
            for (r = 0; r < H; r++) {
                u64 w = 0;
                for (k = 0; k < 4; k++) {
                    int cc = c + k * dc[d], rr = r + k * dr[d];
                    if (cc < 0 || cc >= W || rr < 0 || rr >= H) break;
                    w |= 1ULL << (cc * 8 + rr);
                }
                if (k == 4) windows[window_count++] = w;
            }
}

static int is_win(u64 p)
{
    static const int dirs[4] = {1, 8, 7, 9};   /* vertical, horizontal, both diagonals */
    int i;
    for (i = 0; i < 4; i++) {
        u64 m = p & (p >> dirs[i]);
        if (m & (m >> (2 * dirs[i]))) return 1;
    }
    return 0;
}

/* Score for the side to move: open windows (no enemy stone) weighted by how full they are. */
static int evaluate(u64 cur, u64 opp)
{
    static const int weight[5] = {0, 1, 4, 16, 0};
    int i, s = 0;
    for (i = 0; i < window_count; i++) {
        int a = __builtin_popcountll(cur & windows[i]);
        int b = __builtin_popcountll(opp & windows[i]);
        if (!b) s += weight[a];
        else if (!a) s -= weight[b];
    }
    return s;
}

static int negamax(u64 cur, u64 mask, int depth, int alpha, int beta)
{
    u64 opp = cur ^ mask, moves = (mask + BOTTOM) & FULL, threats = 0, key = cur + mask + BOTTOM;
    int n = __builtin_popcountll(mask), i, c, best = -INF, bestcol = -1, alpha0 = alpha, ttmove = -1;
    Entry *e;

    nodes++;
    if (!moves) return 0;                                   /* full board: draw */
    for (c = 0; c < W; c++) {
        u64 m = moves & COL(c);
        if (!m) continue;
        if (is_win(cur | m)) return WIN - (n + 1);          /* win at once */
        if (is_win(opp | m)) threats |= m;
    }
    if (threats) {                                          /* must block */
        if (threats & (threats - 1)) return -(WIN - (n + 2));
        moves = threats;
    }
    if (depth <= 0) return evaluate(cur, opp);

    e = &tt[(key * 0x9E3779B97F4A7C15ULL) >> (64 - TT_BITS)];
    if (e->key == key && e->gen == gen_now) {
        ttmove = e->move;
        if (e->depth >= depth) {
            if (e->flag == EXACT) return e->score;
            if (e->flag == LOWER && e->score > alpha) alpha = e->score;
            if (e->flag == UPPER && e->score < beta) beta = e->score;
            if (alpha >= beta) return e->score;
        }
    }

    for (i = -1; i < W; i++) {
        int score;
        u64 m;
        c = i < 0 ? ttmove : order[i];
        if (c < 0 || (i >= 0 && c == ttmove)) continue;
        m = moves & COL(c);
        if (!m) continue;
        score = -negamax(opp, mask | m, depth - 1, -beta, -alpha);
        if (score > best) {
            best = score;
            bestcol = c;
            if (score > alpha) alpha = score;
            if (alpha >= beta) break;
        }
    }

    e->key = key;
    e->gen = gen_now;
    e->score = (int16_t)best;
    e->depth = (int8_t)depth;
    e->flag = best <= alpha0 ? UPPER : best >= beta ? LOWER : EXACT;
    e->move = (int8_t)bestcol;
    return best;
}

/* Column to play for the side to move, or -1 when the board is full. */
static int best_column(u64 cur, u64 mask, int level)
{
    u64 opp = cur ^ mask, moves = (mask + BOTTOM) & FULL;
    int i, c, d, bestcol = -1;

    if (!moves) return -1;
    init_windows();
    gen_now = (uint16_t)tt_gen;

    for (i = 0; i < opening_count; i++)
        if (openings[i].cur == cur && openings[i].mask == mask && (moves & COL(openings[i].col)))
            return openings[i].col;

    for (i = 0; i < W; i++) {                               /* take a win at once */
        c = order[i];
        if ((moves & COL(c)) && is_win(cur | (moves & COL(c)))) return c;
    }
    for (i = 0; i < W; i++) {                               /* block an immediate four */
        c = order[i];
        if ((moves & COL(c)) && is_win(opp | (moves & COL(c)))) return c;
    }

    for (i = 0; i < W && bestcol < 0; i++)
        if (moves & COL(order[i])) bestcol = order[i];
    if (level < 1) level = 1;
    if (level > 49) level = 49;

    for (d = 1; d <= level; d++) {                          /* iterative deepening */
        int alpha = -INF, best = -INF, itercol = bestcol;
        for (i = -1; i < W; i++) {
            int score;
            c = i < 0 ? bestcol : order[i];
            if (i >= 0 && c == bestcol) continue;
            if (!(moves & COL(c))) continue;
            score = -negamax(opp, mask | (moves & COL(c)), d - 1, -INF, -alpha);
            if (score > best) {
                best = score;
                itercol = c;
                if (score > alpha) alpha = score;
            }
        }
        bestcol = itercol;
        if (best > WIN - 100 || best < -(WIN - 100)) break; /* decided: deeper changes nothing */
    }
    return bestcol;
}

/* 49 cells (row*7+column, row 0 bottom; -1 side to move, other nonzero = opponent) to bitboards. */
static void to_bits(const int *b, u64 *cur, u64 *mask)
{
    int r, c;
    *cur = *mask = 0;
    for (r = 0; r < H; r++)
        for (c = 0; c < W; c++) {
            u64 bit = 1ULL << (c * 8 + r);
            if (b[r * W + c] == -1) *cur |= bit;
            if (b[r * W + c] != 0) *mask |= bit;
        }
}

/* cnfdb: records of 50 bytes, 49 signed cells as in to_bits, then the column. 0 = ok. */
static int load_openings(const unsigned char *data, long size)
{
    Opening *list;
    int i, k, count;
    if (size <= 0 || size % 50) return 2;
    count = (int)(size / 50);
    list = malloc(sizeof(Opening) * count);
    if (!list) return 3;
    for (i = 0; i < count; i++) {
        int cells[49];
        const unsigned char *rec = data + (long)i * 50;
        for (k = 0; k < 49; k++) {
            cells[k] = (signed char)rec[k];
            if (cells[k] < -1 || cells[k] > 1) { free(list); return 4; }
        }
        if (rec[49] >= W) { free(list); return 4; }
        to_bits(cells, &list[i].cur, &list[i].mask);
        list[i].col = rec[49];
    }
    opening_count = 0;
    free(openings);
    openings = list;
    opening_count = count;
    return 0;
}

/* ---- JNI ---- */

JNIEXPORT void JNICALL Java_com_obdelio_StrikeFour_StrikeFourAI_clearCache(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    tt_gen = tt_gen + 1;   /* generation 0 is harmless: no position has key 0 */
}

JNIEXPORT void JNICALL Java_com_obdelio_StrikeFour_StrikeFourAI_init(JNIEnv *env, jclass cls)
{
    init_windows();
    Java_com_obdelio_StrikeFour_StrikeFourAI_clearCache(env, cls);
}

JNIEXPORT jint JNICALL Java_com_obdelio_StrikeFour_StrikeFourAI_getBestColumn(JNIEnv *env, jclass cls,
                                                                              jintArray board, jint level)
{
    jint cells[49];
    int b[49], i;
    u64 cur, mask;
    (void)cls;
    if (!board || (*env)->GetArrayLength(env, board) < 49) return -1;
    (*env)->GetIntArrayRegion(env, board, 0, 49, cells);
    for (i = 0; i < 49; i++) b[i] = cells[i];
    to_bits(b, &cur, &mask);
    return best_column(cur, mask, level);
}

JNIEXPORT jint JNICALL Java_com_obdelio_StrikeFour_StrikeFourAI_initOpeningDatabase(JNIEnv *env, jclass cls,
                                                                                    jobject fdobj, jlong offset, jlong size)
{
    jclass fdcls;
    jfieldID fid;
    unsigned char *data;
    long done = 0;
    int fd, res;
    (void)cls;
    if (!fdobj || size <= 0) return 1;
    fdcls = (*env)->GetObjectClass(env, fdobj);
    fid = (*env)->GetFieldID(env, fdcls, "fd", "I");               /* the JDK */
    if (!fid) {
        (*env)->ExceptionClear(env);
        fid = (*env)->GetFieldID(env, fdcls, "descriptor", "I");   /* Android */
        if (!fid) { (*env)->ExceptionClear(env); return 1; }
    }
    fd = (*env)->GetIntField(env, fdobj, fid);
    if (fd < 0) return 1;
    data = malloc((size_t)size);
    if (!data) return 3;
    while (done < size) {
        ssize_t got = pread(fd, data + done, (size_t)(size - done), (off_t)(offset + done));
        if (got < 0 && errno == EINTR) continue;
        if (got <= 0) { free(data); return 5; }
        done += got;
    }
    res = load_openings(data, (long)size);
    free(data);
    return res;
}
