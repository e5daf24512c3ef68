// Stand-in for the Kingdee Cosmic platform: a web API plug-in.
package kd.bos.bill;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
    String getVersion();

    ApiResult doCustomService(WebApiContext ctx);
}
