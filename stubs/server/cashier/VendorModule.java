/*
 * Part of the stand-in for the cashier server ("KasirToko Portable", another app on another phone
 * whose code is not here), written from what the app sends and reads.
 *
 * VendorModule: the vendor's web service the app calls over the Internet, answered from the
 * settings on the vendor port (host names vendor.example and api.example point at 127.0.0.1 through
 * a JVM hosts file):
 *   portable/app_op_version/        (POST, MainActivity.checkUpdate)      -> {"version": int}
 *   portable/app_op_download_link/  (POST, MainActivity.getAppDownloadLink) -> {"package", "url"}
 *   portable/app_op_tutorial_link/  (GET,  AboutForm.getTutorial)         -> {"url"}
 *   the privacy text the launcher opens in WebActivity                    -> text/plain
 */
package cashier;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VendorModule extends Module {

    public VendorModule(CashierServer server) {
        super(server);
    }

    @Override
    void routes(Map<String, Route> routes) {
        routes.put("portable/app_op_version/", r -> {
            int version = (int) Request.number(server.setting("vendor.version", "0"));
            return Json.obj().put("version", version).toString();
        });
        routes.put("portable/app_op_download_link/", r -> Json.obj()
                .put("package", server.setting("vendor.download_package", ""))
                .put("url", server.setting("vendor.download_url", ""))
                .toString());
        routes.put("portable/app_op_tutorial_link/", r -> Json.obj()
                .put("url", server.setting("vendor.tutorial_url", ""))
                .toString());
        // MainActivity opens "http://vendor.example/<this name>?ts=<timestamp>"
        routes.put("kasirtoko_portable_privacy.txt/", r -> {
            r.reply(200, "text/plain; charset=utf-8",
                    server.setting("vendor.privacy_text", "").getBytes(StandardCharsets.UTF_8));
            return null;
        });
    }
}
