/*
 * Starts the auth service by loading each domain's business configuration from the favor service
 * on a background thread. When JedisUtil is initialized, it also keeps that configuration current
 * from a Redis channel named after APP_ID. Close stops both and empties DB.DomainConfig. IsStopped
 * is shared between close and the loader thread, so the wait for container readiness ends early if
 * the service is closed first.
 */
package pridalia.service.user.auth;

import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USDepend;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.user.auth", version = "1.0.1",
        release = true, tips = "UBSI用户密码认证服务，依赖rewin.common.user及rewin.common.favor服务。"
    + "请求Header的\"data_owner\"属性用来指定不同的数据分区；多实例部署时需要配置redis保持数据一致性",
		depend = {@USDepend(name = Service.COMMON_USER), @USDepend(name = Service.COMMON_FAVOR)})
public class Service extends ServiceEntry {
	static final String COMMON_USER = "pridalia.common.user";
	static final String COMMON_FAVOR = "pridalia.common.favor";
    static final String APP_ID = "pridalia.service.user.auth";

    // Non-null only after init has subscribed while Redis was available; close resets it to null.
    static JedisUtil.Listener Listener = null;
    // Read only inside the readiness wait loop, so once the favor request has started, close does
    // not stop the load.
    static boolean IsStopped = true;

	@USInit
	public static void init(ServiceContext ctx) throws Exception {
        // Cleared before the thread starts; otherwise the thread could see the initial true and
        // return at once.
        IsStopped = false;
        // 等待容器就绪后加载各数据域的业务配置
        new Thread(new Runnable() {
            public void run() {
                // Polls every 500 ms; interruptions of the sleep are ignored.
                while (!ctx.isContainerReady()) {
                    if (IsStopped) return;
                    try { Thread.sleep(500); } catch (Exception ee) {}
                }
                try { Thread.sleep(1000); } catch (Exception ee) {}

                try {
                    Context jctx = ctx.request(COMMON_FAVOR, "list", APP_ID, null, null, null, null, 0, 0);
                    Object[] ret = jctx.call();
                    // The second element of the call result is taken as the record list; if it is
                    // anything else, the resulting cast error reaches the catch below.
                    List<Map<String, Object>> list = (List<Map<String, Object>>) ret[1];
                    for (Map<String, Object> one : list) {
                        // A missing type or name becomes empty. Keyed as getConfig reads it:
                        // "type#name", or the name alone when the type is empty (no data_owner).
                        String type = (String) one.getOrDefault("type", "");
                        String name = (String) one.getOrDefault("name", "");
                        DB.Config config = (DB.Config) Codec.toType(one.get("value"), DB.Config.class);
                        // A value that does not convert to a Config is skipped, leaving any
                        // existing entry for that key in place.
                        if (config != null) {
                            DB.DomainConfig.put(type.isEmpty() ? name : type + "#" + name, config);
                        }
                    }

                } catch (Exception e) {
                    // Any failure logs the error and pauses the service; entries stored before the
                    // failure stay in the cache.
                    ctx.getLogger().error("config", e);
                    try { ctx.pause(); } catch (Exception ee) {}
                }
            }
        }).start();

        if (JedisUtil.isInited()) {
            Listener = new JedisUtil.Listener() {
                public void onMessage(String channel, Object message) throws Exception {
                    // Messages on other channels are ignored, since the listener may be shared
                    // with other subscriptions.
                    if (!APP_ID.equals(channel)) return;

                    try {
                        // Keys are stored as given, so publishers must already use the
                        // data_owner#domain or bare-domain form; a non-map message is caught and
                        // logged.
                        for (String key : ((Map<String, Object>) message).keySet()) {
                            DB.Config config = (DB.Config) Codec.toType(((Map<String, Object>) message).get(key), DB.Config.class);
                            DB.DomainConfig.put(key, config);
                        }
                    } catch (Exception e) {
                        ctx.getLogger().error("config notify", e);
                    }
                }

                // Events carry no configuration here, so they are ignored.
                public void onEvent(String channel, Object eventData) throws Exception {
                }
            };

            Listener.subscribe(APP_ID);
        }
	}

	@USClose
	public static void close(ServiceContext ctx) throws Exception {
        IsStopped = true;

        if (Listener != null) {
            // The listener is dropped even if Redis is no longer initialized, so a later init
            // creates a fresh one.
            if (JedisUtil.isInited())
                Listener.unsubscribe();
            Listener = null;
        }

        // Empties the cache so that a later init starts from only what it loads.
        DB.DomainConfig.clear();
	}

	@USInfo
	public static Object info(ServiceContext ctx) throws Exception {
	    return "";
	}

    @USConfigGet
    public static Object getConfig(ServiceContext ctx) throws Exception {
        return "";
    }

    @USConfigSet
    public static void setConfig(ServiceContext ctx, String config) throws Exception {
    }
}
