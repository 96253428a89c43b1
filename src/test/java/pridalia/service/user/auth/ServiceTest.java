/*
 * Runs the auth service with in-memory user and favor services inside a fresh container for each
 * test, and checks its entries by two routes: call passes Java values straight to
 * Container.request, while run sends a text line through the container's command parser and gets
 * JSON back. Helpers create users in domain "d" with a known password digest, read them back from
 * the user service, and poll for results that arrive later. The two Redis tests need UBSI_REDIS
 * and are skipped without it. They check that config changes travel between instances over the
 * channel named after the service package.
 */
package pridalia.service.user.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import pridalia.common.FavorService;
import pridalia.common.UserService;
import pridalia.ubsi.common.Crypto;
import pridalia.ubsi.container.Container;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class ServiceTest {
	/**
	 * PASS is the stored password digest every newUser user gets unless a test overrides it. KEY
	 * is 16 bytes because SM4 takes a 128-bit key.
	 */
	static final byte[] PASS = Crypto.sm3Digest("secret".getBytes());
	static final byte[] KEY = "0123456789abcdef".getBytes();
	/**
	 * The 1000L factor makes the product a long. The value is old enough that the tests setting a
	 * timeout of 1 expect it to count as expired.
	 */
	static final long TWO_DAYS_AGO = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;

	Container container;

	@BeforeEach
	void start() throws Exception {
		// The container is new for each test, and start runs the services' init methods, which
		// clear the static user and favor maps, so no data carries over between tests.
		container = new Container(UserService.class, FavorService.class, Service.class);
		container.start();
	}

	@AfterEach
	void stop() throws Exception {
		container.stop();
	}

	Object call(String entry, Object... params) throws Exception {
		Object[] entryAndParams = new Object[params.length + 1];
		entryAndParams[0] = entry;
		System.arraycopy(params, 0, entryAndParams, 1, params.length);
		return container.request("pridalia.user.auth", Map.of(), entryAndParams);
	}

	// A line as the container's main reads it, with ' for ".
	String run(String line) {
		// command catches every exception and returns "error: " plus the message, so run itself
		// never throws.
		return container.command(line.replace('\'', '"'));
	}

	String newUser(Object... props) throws Exception {
		// A HashMap copy is needed because Map.of rejects null values, and tests put a null
		// domain. Pairs from props are applied after the defaults, so they can replace domain or
		// password.
		Map user = new HashMap(Map.of("domain", "d", "password", PASS));
		for (int i = 0; i < props.length; i += 2)
			user.put(props[i], props[i + 1]);
		return (String) call("addUser", user);
	}

	String refusal(String entry, Object... params) {
		return assertThrows(Exception.class, () -> call(entry, params)).getMessage();
	}

	Map getUser(String id) throws Exception {
		// The user service is read with no data_owner header, so only records created through
		// call, which also has none, are visible here.
		List<Map> users = (List<Map>) container.request("pridalia.common.user", Map.of(), "getUser", Set.of(id));
		return users.get(0);
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about 5 seconds, then asserts once more so a
	 * condition that never turned true fails the test.
	 */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	// The Redis server the container is given, as .ci/run sets it.
	Jedis redis() {
		String address = System.getenv("UBSI_REDIS");
		Assumptions.assumeTrue(address != null, "UBSI_REDIS is not set");
		// The variable must be "host:port"; element 0 is the host and element 1 the port.
		return new Jedis(address.split(":")[0], Integer.parseInt(address.split(":")[1]));
	}

	Object[] auth(String propName, String propValue, byte[] pass, String domain) throws Exception {
		// Builds the credential as SM3 over the SM4-ECB encryption of the digest under KEY. The
		// tests expect this to match only when pass equals the user's stored password, so an
		// all-zero pass gives code 2.
		return (Object[]) call("authUser", propName, propValue, Crypto.sm3Digest(Crypto.sm4EncryptEcb(pass, KEY)), KEY, domain);
	}

	@Test
	void getModels() throws Exception {
		Map<String, Map<String, String>> models = (Map) call("getModels");
		// List.copyOf keeps the key order, so the assert expects User before Config.
		assertEquals(List.of("User", "Config"), List.copyOf(models.keySet()));
		assertEquals("用户ID", models.get("User").values().iterator().next());
		assertEquals(13, models.get("Config").size());
	}

	@Test
	void getConfigAndSetConfig() {
		// Results are JSON text, so the check looks for the exact "passMinLen":6 field, the
		// default, followed by a comma for the next field.
		assertTrue(run("getConfig ['app1']").contains("\"passMinLen\":6,"));
		// setConfig answers JSON null even when the map holds a key it does not know.
		assertEquals("null", run("setConfig [{'passMinLen':9,'unknown':1},'app1']"));
		assertTrue(run("getConfig ['app1']").contains("\"passMinLen\":9,"));
		// Config is kept per data owner: acme's 7 shows only under @acme, another owner still sees
		// the default 6, and the value with no owner stays 9.
		assertEquals("null", run("@acme setConfig [{'passMinLen':7},'app1']"));
		assertTrue(run("@acme getConfig ['app1']").contains("\"passMinLen\":7,"));
		assertTrue(run("@other getConfig ['app1']").contains("\"passMinLen\":6,"));
		assertTrue(run("getConfig ['app1']").contains("\"passMinLen\":9,"));
	}

	@Test
	void configsComeBackAfterRestart() throws Exception {
		run("setConfig [{'passMinLen':9},'app1']");
		run("@acme setConfig [{'passMinLen':7},'app1']");
		// restart closes and re-inits only the auth service, so the users and favor values stored
		// before it survive.
		assertEquals("restarted", run("restart"));
		// Right after restart the defaults are back, and the saved values are expected to return
		// only later, hence await rather than a direct assert.
		assertTrue(run("getConfig ['app1']").contains("\"passMinLen\":6,"));
		await(() -> run("getConfig ['app1']").contains("\"passMinLen\":9,") && run("@acme getConfig ['app1']").contains("\"passMinLen\":7,"));
	}

	@Test
	void addUser() throws Exception {
		String id = newUser("name", "Ann", "account", "ann");
		assertEquals("Ann", getUser(id).get("name"));
		assertTrue((Long) getUser(id).get("passTime") > 0);
		assertEquals("true", run("hasUser ['account','ann','d',null]"));
		// Users are kept apart by data owner, so acme sees no "ann" although the unowned store has
		// one.
		assertEquals("false", run("@acme hasUser ['account','ann','d',null]"));
	}

	@Test
	void addUserRefusals() throws Exception {
		// Domain "d" gets unique names and the illegal characters # and !, so each refusal below
		// trips exactly one rule.
		run("setConfig [{'nameUnique':true,'nameIllegal':'#!'},'d']");
		newUser("name", "Ann", "account", "ann", "phone", "1", "email", "a@x");
		assertEquals("name has illegal char", refusal("addUser", Map.of("name", "A#n", "domain", "d")));
		assertEquals("name exists", refusal("addUser", Map.of("name", "Ann", "domain", "d")));
		// Both a 31-byte array and a string are refused as a password; valid ones are 32 bytes,
		// the size of an SM3 digest.
		assertEquals("invalid password", refusal("addUser", Map.of("password", new byte[31], "domain", "d")));
		assertEquals("invalid password", refusal("addUser", Map.of("password", "x", "domain", "d")));
		assertEquals("account exists", refusal("addUser", Map.of("account", "ann", "domain", "d")));
		assertEquals("phone exists", refusal("addUser", Map.of("phone", "1", "domain", "d")));
		assertEquals("email exists", refusal("addUser", Map.of("email", "a@x", "domain", "d")));
		// The same name and account are accepted in another domain, so uniqueness is expected per
		// domain.
		newUser("name", "Ann", "domain", "other", "account", "ann");
	}

	@Test
	void setUser() throws Exception {
		String id = newUser("name", "Ann", "account", "ann");
		long passTime = (Long) getUser(id).get("passTime");
		// The update also tries to change password, passTime and domain. The assert below expects
		// those to keep their old values while name, account and tag change.
		assertNull(call("setUser", id, new HashMap(Map.of("name", "Anna", "account", "ann", "tag", "x", "password", new byte[32], "passTime", 1L, "domain", "other"))));
		Map user = getUser(id);
		assertEquals(List.of("Anna", "ann", "x", passTime, "d"), List.of(user.get("name"), user.get("account"), user.get("tag"), user.get("passTime"), user.get("domain")));
		assertArrayEquals(PASS, (byte[]) user.get("password"));
	}

	@Test
	void setUserRefusals() throws Exception {
		String id = newUser("account", "ann");
		newUser("account", "bob", "phone", "2", "email", "b@x");
		assertEquals("user not found", refusal("setUser", "nobody", new HashMap()));
		assertEquals("account exists", refusal("setUser", id, new HashMap(Map.of("account", "bob"))));
		assertEquals("phone exists", refusal("setUser", id, new HashMap(Map.of("phone", "2"))));
		assertEquals("email exists", refusal("setUser", id, new HashMap(Map.of("email", "b@x"))));
	}

	@Test
	void hasUser() throws Exception {
		String id = newUser("name", "Ann");
		assertEquals(true, call("hasUser", "name", "Ann", "d", null));
		// The last argument excludes that user id from the check, so the only "Ann" does not
		// count.
		assertEquals(false, call("hasUser", "name", "Ann", "d", id));
		assertEquals(false, call("hasUser", "name", "Ann", "other", null));
		// hasUser is refused for the key "password".
		assertEquals("invalid key", refusal("hasUser", "password", "x", "d", null));
	}

	@Test
	void checkPassword() {
		// Under the default config "abcdef" passes with code 0.
		assertEquals("0", run("checkPassword ['abcdef','d']"));
		run("setConfig [{'passMinLen':4,'passMinDigital':1,'passMinUpper':1,'passMinLower':1,'passMinSpecial':1,'passAllow':'!@'},'d']");
		// Each index is the expected code: "aB1!" meets every rule (0). Each later entry breaks
		// one rule in turn: too short (1), "#" outside passAllow (2), no digit (3), no upper case
		// (4), no lower case (5), no special character (6).
		String[] passwords = {"aB1!", "aB1", "aB1#", "aB!x", "ab1!", "AB1!", "aB1x"};
		for (int code = 0; code < passwords.length; code++)
			assertEquals("" + code, run("checkPassword ['" + passwords[code] + "','d']"), passwords[code]);
	}

	@Test
	void setPassword() throws Exception {
		String id = newUser();
		byte[] newPass = Crypto.sm3Digest("new".getBytes());
		// oldPass has the same form as the credential auth builds, SM3 of SM4-ECB(PASS, KEY).
		byte[] oldPass = Crypto.sm3Digest(Crypto.sm4EncryptEcb(PASS, KEY));
		// The expected codes are 2 for a wrong old password and 1 for an unknown user. A 31-byte
		// new password is refused outright.
		assertEquals(2, call("setPassword", id, new byte[32], newPass, KEY));
		assertEquals(1, call("setPassword", "nobody", oldPass, newPass, KEY));
		assertEquals("invalid password", refusal("setPassword", id, oldPass, new byte[31], KEY));
		assertEquals(0, call("setPassword", id, oldPass, newPass, KEY));
		assertArrayEquals(newPass, (byte[]) getUser(id).get("password"));
		// A null old password is expected to succeed with 0 and set the password without checking
		// the old one.
		assertEquals(0, call("setPassword", id, null, PASS, KEY));
		assertArrayEquals(PASS, (byte[]) getUser(id).get("password"));
	}

	@Test
	void authUser() throws Exception {
		// authTimeOK starts two days back so the assert below can see it move forward after a
		// successful login.
		String id = newUser("account", "ann", "authTimeOK", TWO_DAYS_AGO);
		Object[] ret = auth("account", "ann", PASS, "d");
		assertEquals(0, ret[0]);
		assertEquals(id, ((Map) ret[1]).get("_id"));
		assertFalse(((Map) ret[1]).containsKey("password"));
		assertTrue((Long) getUser(id).get("authTimeOK") > TWO_DAYS_AGO);
		// A user with a null domain must authenticate when auth is given a null domain.
		newUser("domain", null, "account", "bob");
		assertEquals(0, auth("account", "bob", PASS, null)[0]);
	}

	@Test
	void authUserCodes() throws Exception {
		String id = newUser("account", "ann", "phone", "1", "email", "a@x");
		// Code 1 means no such user in that domain, so a domain mismatch counts as not found.
		assertEquals(1, auth("account", "bob", PASS, "d")[0]);
		assertEquals(1, auth("account", "ann", PASS, "other")[0]);
		assertEquals(2, auth("account", "ann", new byte[32], "d")[0]);
		// A null propName finds the user by phone here and by email below. Each failure adds to
		// passCount, and a success resets it to 0.
		assertEquals(2, auth(null, "1", new byte[32], "d")[0]);
		assertEquals(2, getUser(id).get("passCount"));
		assertEquals(0, auth(null, "a@x", PASS, "d")[0]);
		assertEquals(0, getUser(id).get("passCount"));
		assertEquals("invalid propName", refusal("authUser", "name", "ann", PASS, KEY, "d"));

		// Each block below uses its own domain so one config change does not affect the others.
		// After one failure with authMaxFail 1, even the right password gets 3.
		run("setConfig [{'authMaxFail':1},'d3']");
		newUser("domain", "d3", "account", "ann");
		assertEquals(2, auth("account", "ann", new byte[32], "d3")[0]);
		assertEquals(3, auth("account", "ann", PASS, "d3")[0]);
		run("setConfig [{'passTimeout':1},'d4']");
		newUser("domain", "d4", "account", "ann", "passTime", TWO_DAYS_AGO);
		assertEquals(4, auth("account", "ann", PASS, "d4")[0]);
		run("setConfig [{'authTimeoutLast':2592000},'d5']");
		newUser("domain", "d5", "account", "ann");
		assertEquals(5, auth("account", "ann", PASS, "d5")[0]);
		run("setConfig [{'authTimeoutOK':1},'d6']");
		newUser("domain", "d6", "account", "ann", "authTimeOK", TWO_DAYS_AGO);
		// A wrong password still gives 2 rather than 6, so the password check is expected to come
		// before the authTimeOK check.
		assertEquals(2, auth("account", "ann", new byte[32], "d6")[0]);
		assertEquals(6, auth("account", "ann", PASS, "d6")[0]);
	}

	@Test
	void configFromAnotherInstanceThroughRedis() throws Exception {
		try (Jedis jedis = redis()) {
			// The message maps a config key to settings: a plain app name for no owner, or
			// owner#app as the next test expects.
			jedis.publish("pridalia.service.user.auth", "{'app2':{'passMinLen':11}}".replace('\'', '"'));
		}
		await(() -> run("getConfig ['app2']").contains("\"passMinLen\":11,"));
	}

	@Test
	void setConfigPublishesThroughRedis() throws Exception {
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		JedisPubSub subscriber = new JedisPubSub() {
			public void onSubscribe(String channel, int count) {
				messages.add("subscribed");
			}

			public void onMessage(String channel, String message) {
				messages.add(message);
			}
		};
		Jedis jedis = redis();
		new Thread(() -> jedis.subscribe(subscriber, "pridalia.service.user.auth")).start();
		// Redis keeps no message for later subscribers, so the test waits for the subscription
		// before triggering setConfig.
		assertEquals("subscribed", messages.poll(5, TimeUnit.SECONDS));
		run("@acme setConfig [{'passMinLen':12},'app3']");
		String message = messages.poll(5, TimeUnit.SECONDS);
		// Unsubscribing ends jedis.subscribe, so the listener thread can finish.
		subscriber.unsubscribe();
		// The key is expected to be "acme#app3", the owner and the app joined by #.
		assertTrue(message.startsWith("{\"acme#app3\":{") && message.contains("\"passMinLen\":12,"), message);
	}
}
