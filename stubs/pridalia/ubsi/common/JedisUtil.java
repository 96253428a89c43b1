// Stand-in for the container framework's JedisUtil; nothing initialises it yet, so isInited() is false.
package pridalia.ubsi.common;

public class JedisUtil {
	public static boolean isInited() {
		return false;
	}

	public static void publish(String channel, Object message) throws Exception {
		throw new Exception("redis not inited");
	}

	public abstract static class Listener {
		public abstract void onMessage(String channel, Object message) throws Exception;

		public void subscribe(String channel) throws Exception {
			throw new Exception("redis not inited");
		}

		public void unsubscribe() {
		}
	}
}
