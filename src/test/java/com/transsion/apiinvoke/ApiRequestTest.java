package com.transsion.apiinvoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.subscribe.Publisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiRequestTest {

    /** A remote channel "AiEngine" whose api answers with the method name and the first parameter. */
    private static class FakeChannel implements InvokeChannel {
        public void connectChannel() {}
        public void disconnectChannel() {}
        public ApiInterface getApiInterface() { return null; }
        public ApiPublisher getApiPublisher(Publisher.Host host) { return null; }
        public ApiResponse invokeApi(ApiRequest request, InvokeChain chain) {
            Object p = request.getTypeValues() == null ? null : request.getTypeValues()[0].value;
            return ApiResponse.success(new ArrayList<>(Arrays.asList(request.getApiMethod(), String.valueOf(p))));
        }
        public void invokeApiAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) {
            callback.response(invokeApi(request, chain));
        }
        public boolean isInChannel(String api) { return true; }
    }

    private final ApiChannel.ChannelCreator aiEngine = new ApiChannel.ChannelCreator() {
        public boolean shouldHandle(String channel) { return "AiEngine".equals(channel); }
        public InvokeChannel getChannel(String channel) { return new FakeChannel(); }
        public String findServiceChannel(String apiName) { return null; }
    };

    @After
    public void tearDown() {
        ApiChannel.getInstance().removeChannelCreator(aiEngine);
        ApiChannel.getInstance().removeChannel("AiEngine");
    }

    @Test
    public void invokeReachesRegisteredChannelElseChannelNotFound() {
        ApiRequest.Builder missing = new ApiRequest.Builder().channel("NoSuchEngine").apiName("SmartNotificationApi").apiMethod("getWhitelist");
        ApiResponse notFound = missing.build().invoke();
        assertFalse(notFound.isSuccess());
        assertEquals(ApiResponse.channelNotFound("NoSuchEngine", "SmartNotificationApi").code, notFound.code);

        ApiChannel.getInstance().addChannelCreator(aiEngine);
        ApiResponse response = new ApiRequest.Builder().channel("AiEngine").apiName("SmartNotificationApi")
                .apiMethod("getWhitelist").addParameter(new String[0]).addParameter("x").build().invoke();
        assertTrue(response.isSuccess());
        // the empty array takes no parameter position
        assertEquals(Arrays.asList("getWhitelist", "x"), response.content());

        AtomicReference<ApiResponse> async = new AtomicReference<>();
        new ApiRequest.Builder().channel("AiEngine").apiName("SmartNotificationApi").apiMethod("notificationClassification")
                .build().invokeAsync(async::set);
        assertEquals(Arrays.asList("notificationClassification", "null"), async.get().content());
    }

    @Test
    public void localChannelReportsUnregisteredApi() {
        ApiChannel.getInstance().addLocalChannelCreator(new ApiChannel.LocalChannelCreator(
                new ChannelEntity("Local", Collections.singletonList("LocalApi"))));
        // found by api name alone, through the local creator
        ApiResponse response = new ApiRequest.Builder().apiName("LocalApi").apiMethod("m").build().invoke();
        assertFalse(response.isSuccess());
        assertEquals(404, response.code);
    }
}
