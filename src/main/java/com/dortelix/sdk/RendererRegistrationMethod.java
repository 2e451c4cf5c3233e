/*
 * Strategy passed to ZappoTVController at initialisation: decide() picks one of three Result
 * values and onFinish receives a RegVerification outcome. There are two ready-made instances:
 * GOOGLE_PLAY always answers USE_GOOGLE_PLAY, FREE always answers ALLOW, and both ignore the
 * outcome.
 */
package com.dortelix.sdk;

public interface RendererRegistrationMethod {
	/*
	 * Optional callback to use the result
	 */
	void onFinish(RegVerification result);

	// Decide on how to register the renderer
	Result decide();

	public enum RegVerification {
		SUCCESS, FAILED, IMPOSSIBLE, CANCELED
	}

	public enum Result {
		USE_GOOGLE_PLAY, ALLOW, DENY
	}

	public static final RendererRegistrationMethod GOOGLE_PLAY = new RendererRegistrationMethod() {

		@Override
		public final void onFinish(RegVerification result) {
		}

		@Override
		public final Result decide() {
			return Result.USE_GOOGLE_PLAY;
		}
	};

	public static final RendererRegistrationMethod FREE = new RendererRegistrationMethod() {

		@Override
		public final void onFinish(RegVerification result) {
		}

		@Override
		public final Result decide() {
			return Result.ALLOW;
		}
	};
}
