/*
 * Shared sizes: the 8M stream mark limit and the 8 KB buffer used for downloads.
 */
package com.taltevel.common.imagecache;

public class Constants {
  public final static int STREAM_MARK_POSITION = 8388608; // 8M
  public static final int IO_BUFFER_SIZE_IN_BYTE = 8 * 1024;

  private final static int MAX_IMG = 8;

  private Constants() {
  }
}
