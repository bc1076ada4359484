/*
 * Retrofit builds the implementation in MainApplication. Each method returns a Call that the
 * caller enqueues, and the Jackson converter reads and writes the bodies as JSON. Paths have no
 * leading slash, so they resolve under the base URL's path.
 */
package com.privalio.gpstracking;

import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The tracking server's REST API. Report periods (from, to) are ISO-8601 UTC strings.
 */
public interface WebService {

    /**
     * Sent as form fields rather than JSON. The client's cookie jar keeps the session cookie from
     * the answer, and later calls rely on it.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/devices")
    Call<List<Device>> getDevices();

    /**
     * Sends both a device id and a position id as query parameters, for example a Device's id and
     * its positionId.
     */
    @GET("api/positions")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId, @Query("id") long id);

    @GET("api/reports/route")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("api/reports/stops")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * An array query value is sent as one deviceId parameter per element, so one request can cover
     * several devices.
     */
    @GET("api/reports/events")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * The Command is written as the JSON body, and the answer is read back into a Command.
     */
    @POST("api/commands/send")
    Call<Command> sendCommand(@Body Command command);
}
