/*
 * Native side of com.nearme.gamecenter.diffpatch.Patcher: rebuilds a new file from an old file and
 * a bsdiff patch. The patch is "BSDIFF40", the sizes of the control and diff blocks and of the new
 * file, then three bzip2 blocks: control triples (x, y, z), diff bytes and extra bytes. Each triple
 * adds x diff bytes to x old bytes, copies y extra bytes, then moves the old position by z.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The whole file in a new buffer (one byte longer, so never of size 0), or NULL. */
static unsigned char *read_file(const char *path, long *len)
{
	unsigned char *buf = NULL;
	FILE *f = fopen(path, "rb");

	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		buf = malloc(*len + 1);
		if (buf != NULL && fread(buf, 1, *len, f) != (size_t) *len) {
			free(buf);
			buf = NULL;
		}
	}
	fclose(f);
	return buf;
}

/* A number of the patch: 8 bytes, little-endian magnitude with the sign in the top bit. */
static long long offtin(const unsigned char *p)
{
	long long y = p[7] & 0x7f;
	int i;

	for (i = 6; i >= 0; i--)
		y = y * 256 + p[i];
	return (p[7] & 0x80) ? -y : y;
}

/* Fills buf with exactly len bytes of a block; -1 when the block ends first or is damaged. */
static int bz_read(bz_stream *s, unsigned char *buf, long long len)
{
	s->next_out = (char *) buf;
	s->avail_out = (unsigned int) len;
	while (s->avail_out > 0) {
		unsigned int before = s->avail_out;
		int r = BZ2_bzDecompress(s);

		if (r == BZ_STREAM_END)
			break;
		if (r != BZ_OK || (s->avail_in == 0 && s->avail_out == before))
			return -1;
	}
	return s->avail_out == 0 ? 0 : -1;
}

static int bspatch(const char *old_path, const char *new_path, const char *patch_path)
{
	long old_len = 0, patch_len = 0;
	unsigned char *old = read_file(old_path, &old_len);
	unsigned char *patch = read_file(patch_path, &patch_len);
	unsigned char *out = NULL, *block, triple[24];
	long long ctrl_len, diff_len, new_len, old_pos = 0, new_pos = 0, x, y, i;
	bz_stream bz[3];
	int opened = 0, ret = -1;
	FILE *f;

	if (old == NULL || patch == NULL || patch_len < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto end;
	ctrl_len = offtin(patch + 8);
	diff_len = offtin(patch + 16);
	new_len = offtin(patch + 24);
	if (ctrl_len < 0 || diff_len < 0 || new_len < 0 || ctrl_len > patch_len - 32
			|| diff_len > patch_len - 32 - ctrl_len || (out = malloc(new_len + 1)) == NULL)
		goto end;
	/* the blocks follow one another; the extra block runs to the end of the patch */
	for (block = patch + 32; opened < 3; opened++) {
		long long len = opened == 0 ? ctrl_len : opened == 1 ? diff_len : patch + patch_len - block;

		memset(&bz[opened], 0, sizeof(bz_stream));
		bz[opened].next_in = (char *) block;
		bz[opened].avail_in = (unsigned int) len;
		if (BZ2_bzDecompressInit(&bz[opened], 0, 0) != BZ_OK)
			goto end;
		block += len;
	}
	while (new_pos < new_len) {
		if (bz_read(&bz[0], triple, 24) != 0)
			goto end;
		x = offtin(triple);
		y = offtin(triple + 8);
		if (x < 0 || y < 0 || x > new_len - new_pos || y > new_len - new_pos - x
				|| bz_read(&bz[1], out + new_pos, x) != 0)
			goto end;
		for (i = 0; i < x; i++)
			if (old_pos + i >= 0 && old_pos + i < old_len)
				out[new_pos + i] += old[old_pos + i];
		new_pos += x;
		old_pos += x;
		if (bz_read(&bz[2], out + new_pos, y) != 0)
			goto end;
		new_pos += y;
		old_pos += offtin(triple + 16);
	}
	if ((f = fopen(new_path, "wb")) == NULL)
		goto end;
	ret = fwrite(out, 1, new_len, f) == (size_t) new_len ? 0 : -1;
	if (fclose(f) != 0)
		ret = -1;
end:
	while (opened > 0)
		BZ2_bzDecompressEnd(&bz[--opened]);
	free(out);
	free(patch);
	free(old);
	return ret;
}

/* Patcher.patch(oldPath, newPath, patchPath): 0 when the new file is written, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_nearme_gamecenter_diffpatch_Patcher_patch(JNIEnv *env, jclass cls,
		jstring old_path, jstring new_path, jstring patch_path)
{
	const char *o, *n, *p;
	jint ret;

	if (old_path == NULL || new_path == NULL || patch_path == NULL)
		return -1;
	o = (*env)->GetStringUTFChars(env, old_path, NULL);
	n = (*env)->GetStringUTFChars(env, new_path, NULL);
	p = (*env)->GetStringUTFChars(env, patch_path, NULL);
	ret = bspatch(o, n, p);
	(*env)->ReleaseStringUTFChars(env, old_path, o);
	(*env)->ReleaseStringUTFChars(env, new_path, n);
	(*env)->ReleaseStringUTFChars(env, patch_path, p);
	return ret;
}
