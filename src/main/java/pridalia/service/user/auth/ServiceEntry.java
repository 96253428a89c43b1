/*
 * Exposes user-management entry points that check input against a per-domain DB.Config and then
 * pass the storage work to the COMMON_USER service through ctx.request(...).call(). Each such
 * request gets the HEADER_DATA_OWNER header when DataOwner is set. Config lookups key
 * DB.DomainConfig by domain, prefixed with DataOwner and "#" when present, and fall back to
 * DB.DefaultConfig. Stored passwords are 32-byte values. Callers prove a password by sending the
 * SM3 digest of the stored value after SM4-ECB encryption under a key they supply.
 */
package pridalia.service.user.auth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.Crypto;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry extends ServiceBefore{
	
	@USEntry(
		tips="获得业务配置参数",
		params={
			@USParam(name="domain",tips="\"数据域\" 或 \"应用\"")
		},
		result="业务配置参数"
	)
	public DB.Config getConfig(ServiceContext ctx,String domain){
		// With DataOwner "org1" and domain "app", the lookup key is "org1#app". A null domain with
		// an owner becomes "org1#null" by string concatenation, so a lookup still happens.
		if(DataOwner!=null) domain=DataOwner+"#"+domain;
		DB.Config config=domain==null?null:DB.DomainConfig.get(domain);
		// An unknown or null domain yields DB.DefaultConfig, so callers never receive null.
		return config==null?DB.DefaultConfig:config;
	}
	
	@USEntry(
		tips="修改业务配置参数",
		params={
			@USParam(name="config",tips="业务配置参数"),
			@USParam(name="domain",tips="\"数据域\" 或 \"应用\"")
		},
		readonly=false
	)
	public void setConfig(ServiceContext ctx,Map config,String domain) throws Exception{
		DB.Config dbcfg=(DB.Config)Codec.toType(config,DB.Config.class);
		// The remote store gets the owner and the unprefixed domain as separate arguments, with ""
		// standing for no owner. It runs first, so if it throws, the in-memory map is left
		// unchanged.
		Context context=ctx.request(Service.COMMON_FAVOR,
			"add",Service.APP_ID,DataOwner==null?"":DataOwner,domain,dbcfg,null,0);
		context.call();
		
		// The prefix is applied only after the remote call, so the local key matches the form
		// getConfig looks up.
		if(DataOwner!=null) domain=DataOwner+"#"+domain;
		DB.DomainConfig.put(domain,dbcfg);
		// The change is published on the APP_ID channel only when JedisUtil has been initialised;
		// otherwise only this process's map is updated.
		if(JedisUtil.isInited())
			JedisUtil.publish(Service.APP_ID,Util.toMap(domain,dbcfg));
	}
	
	/**
	 * Passes silently for a null name. The userId is passed on to hasUser so that the user being
	 * edited is not counted against its own name.
	 */
	void checkName(ServiceContext ctx,String name,DB.Config config,String domain,String userId) throws Exception{
		if(name==null) return;
		//检测非法字符
		if(config.nameIllegal!=null && !config.nameIllegal.isEmpty()){
			for(char c:config.nameIllegal.toCharArray()){
				// With nameIllegal "/#" the name "a/b" is rejected at the first character checked.
				if(name.indexOf(c)>=0) throw new Exception("name has illegal char");
			}
		}
		//检测名字是否唯一（同数据域下）
		if(config.nameUnique && hasUser(ctx,"name",name,domain,userId))
			throw new Exception("name exists");
	}
	
	@USEntry(
		tips="新增用户",
		params={
			@USParam(name="user",tips="用户属性（包含预定义和自定义的扩展属性）")
		},
		readonly=false,
		result="用户ID"
	)
	public String addUser(ServiceContext ctx,Map user) throws Exception{
		String domain=(String)user.get("domain");
		// The user's domain, possibly null, selects the config used for the name check.
		DB.Config config=getConfig(ctx,domain);
		
		//检测名字
		checkName(ctx,(String)user.get("name"),config,domain,null);
		//检测密码
		Object password=user.get("password");
		// An absent password is accepted; a present one must be a byte array of exactly 32 bytes.
		if(password!=null && (!(password instanceof byte[]) || ((byte[])password).length!=32))
			throw new Exception("invalid password");
		//检测账号/手机号/邮箱是否唯一
		String account=(String)user.get("account");
		// No userId is excluded, because the new user has no ID yet.
		if(account!=null && hasUser(ctx,"account",account,domain,null))
			throw new Exception("account exists");
		String phone=(String)user.get("phone");
		if(phone!=null && hasUser(ctx,"phone",phone,domain,null))
			throw new Exception("phone exists");
		String email=(String)user.get("email");
		if(email!=null && hasUser(ctx,"email",email,domain,null))
			throw new Exception("email exists");
		
		//设置密码/认证时间
		if(user.getOrDefault("passTime",0L).equals(0L))
			user.put("passTime",System.currentTimeMillis());
		// Only a missing key or a Long zero is replaced with the current time; any other value
		// supplied by the caller is kept.
		if(user.getOrDefault("authTimeOK",0L).equals(0L))
			user.put("authTimeOK",System.currentTimeMillis());
		if(user.getOrDefault("authTimeLast",0L).equals(0L))
			user.put("authTimeLast",System.currentTimeMillis());
		
		Context context=ctx.request(Service.COMMON_USER,"addUser",user);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		
		// Returns whatever ID the COMMON_USER addUser call produces.
		return context.call();
	}
	
	@USEntry(
		tips="修改用户属性（不能修改domain/xxxTime/password/passTime/authTimeXXX）",
		params={
			@USParam(name="userId",tips="用户ID"),
			@USParam(name="props",tips="用户属性（包含预定义和自定义的扩展属性）")
		},
		readonly=false
	)
	public void setUser(ServiceContext ctx,String userId,Map props) throws Exception{
		//查询旧的用户属性
		Context context=ctx.request(Service.COMMON_USER,"getUser",Util.toSet(userId));
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		List<Map> users=context.call();
		// The domain comes from the stored user, not from props, so uniqueness is checked within
		// the user's existing domain.
		if(users.isEmpty()) throw new Exception("user not found");
		String domain=(String)users.get(0).get("domain");
		DB.Config config=getConfig(ctx,domain);
		
		//检测名字
		checkName(ctx,(String)props.get("name"),config,domain,userId);
		//检测账号/手机号/邮箱是否唯一
		String account=(String)props.get("account");
		if(account!=null && hasUser(ctx,"account",account,domain,userId))
			throw new Exception("account exists");
		String phone=(String)props.get("phone");
		if(phone!=null && hasUser(ctx,"phone",phone,domain,userId))
			throw new Exception("phone exists");
		String email=(String)props.get("email");
		if(email!=null && hasUser(ctx,"email",email,domain,userId))
			throw new Exception("email exists");
		
		//数据域、密码和时间不能修改
		props.remove("domain");
		props.remove("password");
		props.remove("passTime");
		props.remove("authTimeOK");
		props.remove("authTimeLast");
		
		//修改用户
		context=ctx.request(Service.COMMON_USER,"setUser",userId,props);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		context.call();
	}
	
	@USEntry(
		tips="通过属性检查用户是否存在",
		params={
			@USParam(name="key",tips="属性的名字，可以是\"name|account|phone|email\""),
			@USParam(name="value",tips="属性的值"),
			@USParam(name="domain",tips="用户所属的 \"数据域\" 或 \"应用\""),
			@USParam(name="userId",tips="不包含的用户ID，null表示不限")
		},
		result="属性值是否已经存在"
	)
	public boolean hasUser(ServiceContext ctx,String key,String value,String domain,String userId) throws Exception{
		// Restricts the field name so that callers cannot count users by arbitrary fields.
		if(!"name".equals(key) && !"account".equals(key) && !"phone".equals(key) && !"email".equals(key))
			throw new Exception("invalid key");
		// When userId is given, the filter adds "_id" with "$ne", so a user keeping its own value
		// is not reported as a duplicate.
		Context context=ctx.request(Service.COMMON_USER,"countUser",
			null,null,null,null,domain,
			userId==null?Util.toMap(key,value):
				Util.toMap(key,value,"_id",Util.toMap("$ne",userId))
		);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		
		// The result of countUser is cast to Long; any count above zero means the value is taken.
		return (Long)context.call()>0;
	}
	
	@USEntry(
		tips="检查用户密码是否合法",
		params={
			@USParam(name="password",tips="用户密码"),
			@USParam(name="domain",tips="用户所属的 \"数据域\" 或 \"应用\"")
		},
		readonly=false,
		result="0:通过，1:长度不足，2:包含非法字符，3:数字的数量不足，4:大写字母的数量不足，5:小写字母的数量不足，6:特殊字符的数量不足"
	)
	public int checkPassword(ServiceContext ctx,String password,String domain) throws Exception{
		DB.Config config=getConfig(ctx,domain);
		//检测长度
		char[] chars=password.toCharArray();
		// With passMinLen 8, "Ab1!" returns 1 before any character is inspected.
		if(chars.length<config.passMinLen) return 1;
		//检测数量和合法性
		int count_digital=0,count_upper=0,count_lower=0,count_special=0;
		for(char c:chars){
			// Only ASCII digits and letters are classified; every other character, including
			// non-ASCII letters, counts as special.
			if(c>='0' && c<='9') count_digital++;
			else if(c>='a' && c<='z') count_lower++;
			else if(c>='A' && c<='Z') count_upper++;
			else{
				count_special++;
				// A null passAllow permits any special character. Otherwise the first special
				// character missing from it returns 2 at once.
				if(config.passAllow!=null && config.passAllow.indexOf(c)<0) return 2;
			}
		}
		// The minimum counts are checked in the order digits, upper, lower, special, so only the
		// first shortfall is reported.
		if(count_digital<config.passMinDigital) return 3;
		if(count_upper<config.passMinUpper) return 4;
		if(count_lower<config.passMinLower) return 5;
		if(count_special<config.passMinSpecial) return 6;
		return 0;
	}
	
	@USEntry(
		tips="修改用户密码",
		params={
			@USParam(name="userId",tips="用户ID"),
			@USParam(name="oldPass",tips="原密码的SM3散列值用key进行SM4加密/散列后的数据，null表示不做比对(仅限管理员重置用户密码时使用)"),
			@USParam(name="newPass",tips="新密码的SM3散列值"),
			@USParam(name="key",tips="SM4加密密钥(16字节)")
		},
		readonly=false,
		result="0:成功，1:用户不存在，2:原密码不对"
	)
	public int setPassword(ServiceContext ctx,
		String userId,byte[] oldPass,byte[] newPass,byte[] key
	) throws Exception{
		// The new password must be 32 bytes, the same size addUser enforces.
		if(newPass==null || newPass.length!=32) throw new Exception("invalid password");
		
		//检查原密码是否正确
		if(oldPass!=null){
			// This lookup runs only when oldPass is given, so an admin reset with a null oldPass
			// skips the existence check and returns 0.
			Context context=ctx.request(Service.COMMON_USER,"getUser",Util.toSet(userId));
			if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
			
			List<Map> users=context.call();
			if(users.isEmpty()) return 1;
			byte[] op=Crypto.sm4EncryptEcb((byte[])users.get(0).get("password"),key);
			op=Crypto.sm3Digest(op);
			// Both values are compared as hex strings, so equal bytes give equal strings.
			if(!Hex.toHexString(oldPass).equals(Hex.toHexString(op))) return 2;
		}
		
		// Only the password and passTime are written; the other user fields stay untouched.
		Map props=new HashMap();
		props.put("password",newPass);
		props.put("passTime",System.currentTimeMillis());
		
		//修改用户密码
		Context context=ctx.request(Service.COMMON_USER,"setUser",userId,props);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		context.call();
		return 0;
	}
	
	@USEntry(
		tips="用户认证",
		params={
			@USParam(name="propName",tips="属性的名字，可以是\"account|phone|email\"，null表示三项皆可"),
			@USParam(name="propValue",tips="属性的值"),
			@USParam(name="password",tips="密码的SM3散列值用key进行SM4加密/散列后的数据"),
			@USParam(name="key",tips="SM4加密密钥(16字节)"),
			@USParam(name="domain",tips="用户所属的 \"数据域\" 或 \"应用\"")
		},
		result="[ 结果码(int)，用户属性(Map，仅成功时返回) ]，结果代码：0-成功，1-用户不存在，2-密码不对，3-密码失败次数过多，4-密码逾期未修改，5-认证时间间隔太短，6-成功认证的时间间隔太长"
	)
	public Object[] authUser(ServiceContext ctx,
		String propName,String propValue,byte[] password,byte[] key,String domain
	) throws Exception{
		//查询用户
		if(propName!=null && !"account".equals(propName) && !"phone".equals(propName) && !"email".equals(propName))
			throw new Exception("invalid propName");
		Map query=new HashMap();
		if(propName!=null) query.put(propName,propValue);
		else query.put("$or",
			Util.toList(
				Util.toMap("account",propValue),
				Util.toMap("phone",propValue),
				Util.toMap("email",propValue)
			)
		);
		Context context=ctx.request(Service.COMMON_USER,"listUser",
			null,null,null,null,domain,query,null,0,0
		);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		// listUser returns an array whose element 1 holds the matching users; only the first match
		// is used.
		List<Map> users=(List<Map>)((Object[])context.call())[1];
		if(users==null || users.isEmpty()) return new Object[]{1};
		Map user=users.get(0);
		
		//检查次数和时间间隔
		DB.Config config=getConfig(ctx,domain);
		long t=System.currentTimeMillis();
		// Once passCount reaches authMaxFail, code 3 is returned before the password is compared,
		// and nothing is written back.
		if(config.authMaxFail>0 && ((Integer)user.getOrDefault("passCount",0))>=config.authMaxFail)
			return new Object[]{3};
		// passTimeout is in days; 90 gives 90*86,400,000 = 7,776,000,000 ms. A missing passTime
		// defaults to now, giving a difference of 0.
		if(config.passTimeout>0 && t-(Long)user.getOrDefault("passTime",t)>=config.passTimeout*24l*3600l*1000l)
			return new Object[]{4};
		// authTimeoutLast is in seconds. An attempt inside that window returns 5 and is not
		// recorded.
		if(config.authTimeoutLast>0 && t-(Long)user.getOrDefault("authTimeLast",t)<=config.authTimeoutLast*1000l)
			return new Object[]{5};
		
		//比对密码
		byte[] op=Crypto.sm4EncryptEcb((byte[])user.get("password"),key);
		op=Crypto.sm3Digest(op);
		boolean ok=Hex.toHexString(password).equals(Hex.toHexString(op));
		
		// The age of the last success, measured in days, is checked only after a correct password.
		if(ok && config.authTimeoutOK>0 && t-(Long)user.getOrDefault("authTimeOK",t)>=config.authTimeoutOK*24l*3600l*1000l)
			return new Object[]{6};
		
		//修改属性
		Map props=new HashMap();
		// Every attempt that reaches this point records authTimeLast. Success resets passCount to
		// 0, and failure adds one to it.
		props.put("authTimeLast",t);
		user.put("authTimeLast",t);
		if(ok){
			props.put("authTimeOK",t);
			user.put("authTimeOK",t);
			props.put("passCount",0);
		}else props.put("passCount",(Integer)user.getOrDefault("passCount",0)+1);
		
		// The local copy is updated to match what is written, so the returned map reflects the new
		// counters.
		user.put("passCount",props.get("passCount"));
		
		context=ctx.request(Service.COMMON_USER,"setUser",user.get("_id"),props);
		if(DataOwner!=null) context.setHeader(HEADER_DATA_OWNER,DataOwner);
		context.call();
		// The stored password is removed before the user map is returned to the caller.
		user.remove("password");
		return ok?new Object[]{0,user}:new Object[]{2};
	}
}
