/*
 * Picks the decode size one axis at a time: a positive requested size wins, otherwise the target's
 * own size, otherwise 0 when the target is null.
 */
package com.taltevel.common.imagecache;

import com.taltevel.common.imagecache.target.Target;

public class ImageSizePolicy {

	public static int getWidth(Target target, ImageRequestInfo cfg) {
		if (cfg.mReqWidth > 0) {
			return cfg.mReqWidth;
		}

		if (target != null) {
			return target.getWidth();
		}

		return 0;
	}

	public static int getHeight(Target target, ImageRequestInfo cfg) {
		if (cfg.mReqHeight > 0) {
			return cfg.mReqHeight;
		}

		if (target != null) {
			return target.getHeight();
		}

		return 0;
	}

}
