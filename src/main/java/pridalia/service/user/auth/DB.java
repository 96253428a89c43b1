/*
 * Holds the user and business-configuration models that the auth service works with, plus the
 * shared configuration cache. Models feeds ServiceBefore.getModels, which turns the USNote
 * annotations on these classes into a model description. DefaultConfig is a Config carrying only
 * its declared field defaults. DomainConfig is filled by Service.init's loader thread and Redis
 * listener, and emptied by Service.close.
 */
package pridalia.service.user.auth;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;

public class DB {
    /**
     * Passed to Util.getUSNotes by getModels, so adding a model class here also adds it to that
     * entry's result.
     */
    static Class[] Models = {User.class, Config.class};

    /**
     * Built from the field initializers of Config alone, so passMinLen is 6, sessionSameUser is 0,
     * and every limit where 0 means unlimited stays at 0.
     */
    static Config DefaultConfig = new Config();
    /**
     * Keyed "data_owner#domain", or the domain alone without a data_owner, as getConfig reads it;
     * by the message's own keys from Redis.
     * Concurrent because the loader thread and the Redis listener both write to it.
     */
    static ConcurrentMap<String, Config> DomainConfig = new ConcurrentHashMap<>(); // 业务配置

	@USNotes("用户数据项，除了预定义字段之外，应用可以自由扩展(扩展字段不能和预定义字段重名)，数据保存在rewin.common.user服务中")
	public static class User {
        @USNote("用户ID")
        public String _id;
        @USNote("用户名字")
		public String name;
        @USNote("用户描述")
        public String desc;
        @USNote("用户所属分类（应用自定义）")
        public List<String> types;
        @USNote("用户标签")
        public List<String> tags;
        @USNote("用户所属角色的节点ID")
        public List<String> roles;
        @USNote("用户所属的 \"数据域\" 或 \"应用\"")
        public String domain;
        @USNote("用户状态，>=0:正常认证，<0:不能认证")
        public int status;
        @USNote("用户创建时间")
		public long createTime;
        @USNote("用户修改时间")
		public long updateTime;
        @USNote("用户的注册账号，不能重复")
        public String account;
        @USNote("用户的电话号码，不能重复")
        public String phone;
        @USNote("用户的邮箱地址，不能重复")
        public String email;
        @USNote("用户的密码(SM3散列值)")
        public byte[] password;
        @USNote("用户密码的设置时间")
        public long passTime;
        @USNote("用户密码验证的连续失败次数")
        public int passCount;
        @USNote("用户上次密码验证成功的时间")
        public long authTimeOK;
        @USNote("用户上次密码验证的时间")
        public long authTimeLast;
	}

    @USNotes("业务配置项，数据保存在rewin.common.favor服务中")
    public static class Config {
        /**
         * The default of 0 selects the new-one policy among the coded values listed in the note.
         */
        @USNote("同一用户的open-new-session策略，-1:refuse，0:new-one，1:share-old，2:replace-old")
        public int sessionSameUser = 0;
        @USNote("用户名字是否可以重复")
        public boolean nameUnique = false;
        @USNote("用户名字不能包含的字符")
        public String nameIllegal = "";
        @USNote("密码的最小长度")
        public int passMinLen = 6;
        @USNote("密码中数字的最小数量")
        public int passMinDigital = 0;
        @USNote("密码中大写字母的最小数量")
        public int passMinUpper = 0;
        @USNote("密码中小写字母的最小数量")
        public int passMinLower = 0;
        @USNote("密码中特殊字符的最小数量")
        public int passMinSpecial = 0;
        @USNote("密码中允许的特殊字符，null表示不限")
        public String passAllow = null;
        @USNote("连续认证失败的最大次数，0:不限")
        public int authMaxFail = 0;
        /**
         * Counts days, like authTimeoutOK below, whereas authTimeoutLast counts seconds, so units
         * differ across these limits.
         */
        @USNote("密码修改的最大时间间隔（天），0:不限")
        public int passTimeout = 0;
        @USNote("上次成功验证的最大时间间隔（天），0:不限")
        public int authTimeoutOK = 0;
        @USNote("上次验证的最小时间间隔（秒），0:不限")
        public int authTimeoutLast = 0;
    }
}
