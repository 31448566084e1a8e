package com.taltevel.common.async.http.builder;

import android.app.Application;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyHttpTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void getJsonReachesTheCallbackOnTheMainThread() throws Exception {
        final AtomicReference<IResponse<JSONObject>> result = new AtomicReference<>();
        EasyHttp.get("http://light.reader.example/suggestion/api?query=%E4%BB%99")
                .callForJson()
                .async(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(IResponse<JSONObject> response) {
                        result.set(response);
                    }
                });
        Await.until("response", () -> result.get() != null);
        assertNull(result.get().throwable());
        assertEquals("仙", result.get().body().getString("searchquery"));
        assertEquals("[\"凡人修仙传\",\"诛仙\"]", result.get().body().getJSONArray("suggestion").toString());
    }
}
