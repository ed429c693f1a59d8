/*
 * Stand-in for the FFmpeg 2.x shared libraries the app loads before its video helper (avutil-54,
 * swresample-1, avcodec-56, avformat-56, swscale-3, avfilter-5, avdevice-56, ffmpegtool): the build
 * makes each of those names from this empty file, so the app's loading order stays as written. The
 * work itself is done by videohelper.c through Debian's ffmpeg program.
 */
