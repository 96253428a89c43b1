// Stand-in for the service pridalia.common.user: user records in memory, kept apart by the data_owner header.
package pridalia.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.common.user", version = "0", release = false, tips = "stand-in", depend = {})
public class UserService {
	static final Map<Optional<Object>, Map<String, Map>> Users = new ConcurrentHashMap<>();

	@USInit
	public static void init(ServiceContext ctx) {
		Users.clear();
	}

	static Map<String, Map> users(ServiceContext ctx) {
		return Users.computeIfAbsent(Optional.ofNullable(ctx.getHeader("data_owner")), k -> new ConcurrentHashMap<>());
	}

	@USEntry(tips = "adds a user")
	public String addUser(ServiceContext ctx, Map user) {
		Map stored = new HashMap(user);
		String id = UUID.randomUUID().toString();
		long t = System.currentTimeMillis();
		stored.put("_id", id);
		stored.put("createTime", t);
		stored.put("updateTime", t);
		users(ctx).put(id, stored);
		return id;
	}

	@USEntry(tips = "gets users by their IDs")
	public List<Map> getUser(ServiceContext ctx, Set ids) {
		List<Map> found = new ArrayList<>();
		for (Object id : ids) {
			Map user = users(ctx).get(id);
			if (user != null)
				found.add(new HashMap(user));
		}
		return found;
	}

	@USEntry(tips = "changes a user's properties")
	public void setUser(ServiceContext ctx, String id, Map props) {
		Map user = users(ctx).get(id);
		if (user != null) {
			user.putAll(props);
			user.put("updateTime", System.currentTimeMillis());
		}
	}

	@USEntry(tips = "counts the users that match")
	public Long countUser(ServiceContext ctx, Object a, Object b, Object c, Object d, String domain, Map query) {
		return (long) find(ctx, domain, query).size();
	}

	@USEntry(tips = "lists the users that match")
	public Object[] listUser(ServiceContext ctx, Object a, Object b, Object c, Object d, String domain, Map query, Object sort, int skip, int limit) {
		return page(find(ctx, domain, query), skip, limit);
	}

	// {total, the part that skip and limit select (limit 0: no limit)}, as listUser and favor's list answer.
	static Object[] page(List found, int skip, int limit) {
		int end = limit > 0 ? Math.min(found.size(), skip + limit) : found.size();
		return new Object[]{(long) found.size(), found.subList(Math.min(skip, end), end)};
	}

	List<Map> find(ServiceContext ctx, String domain, Map query) {
		List<Map> found = new ArrayList<>();
		for (Map user : users(ctx).values())
			if (Objects.equals(user.get("domain"), domain) && matches(user, query))
				found.add(new HashMap(user));
		return found;
	}

	static boolean matches(Map user, Map query) {
		for (Object key : query.keySet()) {
			Object value = query.get(key);
			if ("$or".equals(key)) {
				if (((List<Map>) value).stream().noneMatch(q -> matches(user, q)))
					return false;
			} else if (value instanceof Map ne && ne.containsKey("$ne")) {
				if (Objects.equals(user.get(key), ne.get("$ne")))
					return false;
			} else if (!Objects.equals(user.get(key), value))
				return false;
		}
		return true;
	}
}
