// Stand-in for the Facebook SDK's sharer: the result of a share, with the new post's id.
package com.facebook.share;

public interface Sharer {
	class Result {
		private final String mPostId;

		public Result(String postId) {
			mPostId = postId;
		}

		public String getPostId() {
			return mPostId;
		}
	}
}
