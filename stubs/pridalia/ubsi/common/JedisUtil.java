// Stand-in for the container framework's JedisUtil: publish and subscribe on a real Redis server through
// Jedis, messages as JSON. The container initialises it when a setting gives the server's address.
package pridalia.ubsi.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class JedisUtil {
	static String Host = null;
	static int Port;

	// address: "host:port"
	public static void init(String address) {
		Port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
		Host = address.substring(0, address.lastIndexOf(':'));
	}

	public static void close() {
		Host = null;
	}

	public static boolean isInited() {
		return Host != null;
	}

	public static void publish(String channel, Object message) throws Exception {
		try (Jedis jedis = new Jedis(Host, Port)) {
			jedis.publish(channel, Codec.Mapper.writeValueAsString(message));
		}
	}

	public abstract static class Listener {
		JedisPubSub pubSub;
		Thread thread;

		public abstract void onMessage(String channel, Object message) throws Exception;

		// Returns once the subscription is in place, so no message published after it is missed.
		public void subscribe(String channel) throws Exception {
			CountDownLatch started = new CountDownLatch(1);
			pubSub = new JedisPubSub() {
				public void onSubscribe(String channel, int count) {
					started.countDown();
				}

				public void onMessage(String channel, String message) {
					try {
						Listener.this.onMessage(channel, Codec.Mapper.readValue(message, Object.class));
					} catch (Exception e) {
						LoggerFactory.getLogger(JedisUtil.class).error("redis message", e);
					}
				}
			};
			Jedis jedis = new Jedis(Host, Port);
			thread = new Thread(() -> {
				try (jedis) {
					jedis.subscribe(pubSub, channel);
				} catch (Exception e) {
					LoggerFactory.getLogger(JedisUtil.class).error("redis subscribe", e);
				}
				started.countDown();
			});
			thread.setDaemon(true);
			thread.start();
			started.await(10, TimeUnit.SECONDS);
			if (!pubSub.isSubscribed())
				throw new Exception("redis subscribe failed: " + channel);
		}

		// Returns once the messages that arrived before it have been handed on.
		public void unsubscribe() throws Exception {
			pubSub.unsubscribe();
			thread.join(10000);
		}
	}
}
