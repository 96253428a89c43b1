/*
 * Records the caller's data_owner header before each entry call and serves the model definitions
 * built from DB.Models.
 */
package pridalia.service.user.auth;

import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceBefore {
    static final String HEADER_DATA_OWNER = "data_owner";

    String DataOwner = null;

    @USBefore
    public void before(ServiceContext ctx) throws Exception {
        // Overwritten on every call, so it reflects only the current request's header.
        DataOwner = (String) ctx.getHeader(HEADER_DATA_OWNER);
    }

	@USEntry(tips = "获得数据模型", result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }")
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
	    return Util.getUSNotes(DB.Models);
    }
}
