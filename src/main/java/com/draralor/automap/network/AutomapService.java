/*
 * Declares the server's REST endpoints as a Retrofit interface. Api.getService turns it into a
 * proxy that sends the User-Agent header with each call, routes it through CustomInterceptor, and
 * maps failures with AutomapErrorHandler. Most methods are synchronous: they block the caller and
 * must stay off the Android main thread. They return the body converted into the declared model
 * type, or the raw Response when the caller reads the body itself. The two void methods that take
 * a Callback return at once and report through it. Every method except login and refreshToken
 * sends a "token" query parameter, which CustomInterceptor rewrites with a fresh token when a 403
 * answer triggers a refresh.
 */
package com.draralor.automap.network;

import com.draralor.automap.adapters.LayersArrayAdapter;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.Address;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.CarSingle;
import com.draralor.automap.models.Config;
import com.draralor.automap.models.CustomField;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.models.GaugeHistory;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.layers.EIS;
import com.draralor.automap.models.layers.GroupsWithLayers;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.models.reports.GaugeReport;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.models.reports.JReportExtern;
import com.draralor.automap.models.reports.JReportExternParam;
import com.draralor.automap.models.reports.JReportParam;
import com.draralor.automap.models.reports.NoSignalReport;
import com.draralor.automap.models.reports.ParkingReport;
import com.draralor.automap.models.reports.ReportParamValues;
import com.draralor.automap.models.reports.ShortReport;
import com.draralor.automap.models.reports.ZonesReport;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.models.storeModels.Group;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

@SuppressWarnings("unused")
public interface AutomapService {

    /**
     * Sends login data to the server.
     *
     * @param loginData login information
     * @param language  application language
     * @return server response with the received token data
     * @throws NoHttpResponseException cannot connect to server
     * @throws UnauthorizedException   incorrect login data
     */
    @POST("/token/auth")
    Response login(@Body LoginData loginData, @Query(LOCALE) String language)
            throws NoConnectionException, UnauthorizedException, NoHttpResponseException, UnknownServerException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The profile belongs to whoever the token identifies. The throws clauses list what the error
     * handler may return. If the handler returns a checked exception a method does not declare,
     * the proxy wraps it in UndeclaredThrowableException.
     */
    @GET("/users/current")
    Profile getProfile(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The whole car list comes back in one response, since the interface has no paging parameters.
     */
    @GET("/cars")
    List<Car> getCars(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * All groups at once. getGroupsbyOrganization narrows them to one organization but returns the
     * raw Response instead.
     */
    @GET("/cars/groups")
    List<Group> getAllGroups(@Query("token") String token)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The language value is sent under the LOCALE name, which is "lang".
     */
    @GET("/gauges/categories")
    List<GaugeCategory> getCarGaugeCategories(@Query("token") String token, @Query(LOCALE)String language) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The id fills {id}. For example, id 42 gives /cars/42/gauges?token=…&lang=…. A null id stops
     * the call before it is sent.
     */
    @GET("/cars/{id}/gauges")
    List<Gauge> getCarGauges(@Path("id") Long id, @Query("token") String token, @Query(LOCALE) String language) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Uses the same /cars prefix as getCars but converts into CarSingle, a different model from
     * the Car entries in that list.
     */
    @GET("/cars/{id}")
    CarSingle getCar(@Path("id") Long id, @Query("token") String token)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Takes only the token and returns one Config object rather than a list.
     */
    @GET("/config")
    Config getConfig(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The coordinates go into the path as their decimal text. For example, 55.75 and 37.62 give
     * /geocode/55.75/37.62?token=…&lang=…. The answer is converted into a list of Address.
     */
    @GET("/geocode/{lat}/{lng}")
    List<Address> getAddress(@Path("lat") double latitude, @Path("lng") double longitude,
                             @Query("token") String token, @Query(LOCALE) String lang)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The language is sent as "lang", like the other LOCALE-based calls.
     */
    @GET("/events/last")
    List<Event> getLastEvents(@Query("token") String token, @Query(LOCALE) String lang)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Car marks come as a flat list, with no id or language parameter.
     */
    @GET("/cars/marks")
    List<CarMark> getMarks(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Car models also come as a whole list, with no filter by mark in the request.
     */
    @GET("/cars/models")
    List<CarModel> getModels(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Only the token is sent; the whole list comes back.
     */
    @GET("/cars/customfields")
    List<CustomField> getCustomfields(@Query("token") String token)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/cars/{id}/drivers")
    Response getDrivers(@Path("id") Long id, @Query("token") String token)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Declared as ArrayList rather than List, so the converter must produce that concrete type.
     */
    @GET("/cars/tags")
    ArrayList<Tag> getTags(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The token comes first, but path values are bound by name. For example, id 3 and status 1
     * give /cars/icons/3/1. The body comes back unconverted in the Response.
     */
    @GET("/cars/icons/{id}/{status}")
    Response getImageIcons(@Query("token") String token, @Path("id") Integer id, @Path("status") Integer status) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same shape as getCarGaugeCategories: the token and the language go in the query string.
     */
    @GET("/events/types")
    List<EventType> getEventsTypes(@Query("token") String token, @Query(LOCALE)String language) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same path prefix as getImageIcons without the id and status segments; the body is left to
     * the caller.
     */
    @GET("/cars/icons")
    Response getIcons(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * One GroupsWithLayers object holds the full grouping, fetched in a single call.
     */
    @GET("/geoportal/groups/withLayers")
    GroupsWithLayers getLayers(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The layer comes back as a raw Response for the caller to read.
     */
    @GET("/geoportal/layers/{id}")
    Response getLayer(@Query("token") String token, @Path("id") Long layerId) throws NoConnectionException,
            NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The result type is the wrapper class nested in LayersArrayAdapter, so that class's fields
     * define what the body must contain.
     */
    @GET("/geoportal/layers/{id}/bbox")
    LayersArrayAdapter.BoundingBoxWrapper getLayerBbox(@Query("token") String token, @Path("id") Long layerId)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Uses POST because the request object goes in the body, serialized by the converter. The
     * token still travels in the query string.
     */
    @POST("/geoportal/layers/feature")
    Response getLayerObjects(@Body LayerObjectsRequest obj, @Query("token") String token)
            throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Asynchronous: returns at once and hands the EIS object or the failure to the callback, which
     * on Android Retrofit runs on the main thread.
     */
    @GET("/geoportal/layers/eis/{layerId}/{featureId}")
    void getLayerEis(@Path("layerId") Long layerId, @Path("featureId") Long featureId, @Query("token") String token, Callback<EIS> callback) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * objectId and photoId are Strings, so their text is encoded into the path as given. The photo
     * body reaches the callback as a raw Response.
     */
    @GET("/geoportal/layers/eis/{layerId}/{objectId}/photo/{photoId}")
    void getLayerPhoto(@Path("layerId") Long layerId, @Path("objectId") String objectId, @Path("photoId") String photoId, @Query("token") String token, Callback<Response> callback) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The list of reports under /jreports. getJReportsExtern reads the parallel /jreports/extern
     * set.
     */
    @GET("/jreports")
    List<JReport> getJReports(@Query("token")String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same shape as getJReports, served from the /jreports/extern path.
     */
    @GET("/jreports/extern")
    List<JReportExtern> getJReportsExtern(@Query("token")String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same shape as getJReportParams, but under /jreports/extern, so an id is looked up in that
     * path's set.
     */
    @GET("/jreports/extern/{id}/parameters")
    ArrayList<JReportExternParam> getJReportExternParams(@Path("id")Long id,@Query("token")String token)throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The report id fills {id}. For example, 5 gives /jreports/5/parameters.
     */
    @GET("/jreports/{id}/parameters")
    ArrayList<JReportParam> getJReportParams(@Path("id")Long id,@Query("token")String token)throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Two ids fill the path. For example, report 5 and parameter 2 give
     * /jreports/extern/5/parameters/2/values.
     */
    @GET("/jreports/extern/{reportId}/parameters/{parameterId}/values")
    List<ReportParamValues> getJReportExternParameterValues(@Path("reportId")Long reportId,@Path("parameterId")Long parameterId,@Query("token")String token)throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

     /**
      * Same as the extern variant above, without the /extern segment; both share the
      * ReportParamValues model.
      */
     @GET("/jreports/{reportId}/parameters/{parameterId}/values")
     List<ReportParamValues> getJReportParameterValues(@Path("reportId")Long reportId, @Path("parameterId")Long parameterId, @Query("token")String token)throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The file name is URL-encoded into {fileName}, so a slash or space in it is escaped rather
     * than read as more path. The file is returned as a buffered raw Response.
     */
    @GET("/jreports/file/{fileName}")
    Response getJReportPDF(@Path("fileName")String fileName, @Query("token")String token)throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Organizations come back unconverted, so the caller parses the body.
     */
    @GET("/organizations")
    Response getOrganizations(@Query("token")String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The id is a String and is bound by name despite coming second. For example, "7" gives
     * /organizations/7/cars/groups.
     */
    @GET("/organizations/{id}/cars/groups")
    Response getGroupsbyOrganization(@Query("token")String token,@Path("id")String id) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;
    /**
     * Method to refresh expired token
     *
     * @param accessToken     refresh token value
     * @return                received new token
     */
    @GET("/token/refresh")
    Response refreshToken(@Query("refreshToken") String accessToken)
            throws NoConnectionException, NoHttpResponseException, ResourcesNotFoundedException, AccessDeniedException;

    /**
     * Synchronous logout request.
     *
     * @param token           {@link com.draralor.automap.models.Token} value
     * @return                response on logout request
     */
    @GET("/token/logout")
    Response logout(@Query("token") String token) throws NoConnectionException, NoHttpResponseException,
            AccessDeniedException, ResourcesNotFoundedException;

    /**
     * tsFrom and tsTo go into the path in that order, unconverted. For example, glonassId 100 with
     * 1 and 2 gives /reports/nosignal/100/1/2. All three must be non-null.
     */
    @GET("/reports/nosignal/{glonassId}/{tsFrom}/{tsTo}")
    List<NoSignalReport> getNosignalReport(@Path("glonassId") Long glonassId,
                                           @Path("tsFrom") Long tsFrom, @Path("tsTo") Long tsTo,
                                           @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same path shape as the no-signal report, but one ShortReport object comes back rather than a
     * list.
     */
    @GET("/reports/short/{glonassId}/{tsFrom}/{tsTo}")
    ShortReport getShortReport(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom,
                               @Path("tsTo") Long tsTo,
                               @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Uses the literal "lang" rather than LOCALE. Both give the same parameter name today, but a
     * change to LOCALE would not reach this method.
     */
    @GET("/reports/zones/{glonassId}/{tsFrom}/{tsTo}")
    List<ZonesReport> getZonesReport(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom,
                                     @Path("tsTo") Long tsTo,
                                     @Query("token") String token,
                                     @Query("lang") String language) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Like getZonesReport, it writes "lang" directly instead of using LOCALE.
     */
    @GET("/reports/parkings/{glonassId}/{tsFrom}/{tsTo}")
    List<ParkingReport> getParkingReport(@Path("glonassId") Long glonassId,
                                         @Path("tsFrom") Long tsFrom, @Path("tsTo") Long tsTo,
                                         @Query("token") String token,
                                         @Query("lang") String language
    ) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Returns history of plotting car.
     */
    @GET("/reports/history/{glonassId}/{tsFrom}/{tsTo}")
    List<CarHistory> getCarHistory(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom,
                                   @Path("tsTo") Long tsTo,
                                   @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Returns gauges report.
     */
    @GET("/reports/gaugeevents/{glonassId}/{tsFrom}/{tsTo}")
    public List<GaugeReport> getGaugesReport(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom, @Path("tsTo") Long tsTo,
                                             @Query("token") String token, @Query("lang") String locale) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Shares the GaugeHistory model with getGaugeHistory, but is keyed by glonassId and needs no
     * port or type.
     */
    @GET("/reports/speedhistory/{glonassId}/{tsFrom}/{tsTo}")
    List<GaugeHistory> getSpeedHistory(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom,
                                       @Path("tsTo") Long tsTo,
                                       @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Five path segments, keyed by car id, port and type rather than glonassId. All must be
     * non-null for the call to be sent.
     */
    @GET("/reports/gaugehistory/{carId}/{port}/{typeId}/{tsFrom}/{tsTo}")
    List<GaugeHistory> getGaugeHistory(@Path("carId") Long carId, @Path("port") Integer port, @Path("typeId") Long typeId,
                                       @Path("tsFrom") Long tsFrom,
                                       @Path("tsTo") Long tsTo,
                                       @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Same path shape as the other period reports; one GraphicalReport object comes back.
     */
    @GET("/reports/graphical/{glonassId}/{tsFrom}/{tsTo}")
    GraphicalReport getGraphicalReport(@Path("glonassId") Long glonassId, @Path("tsFrom") Long tsFrom, @Path("tsTo") Long tsTo,
                                       @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    public String LOCALE = "lang";

}
