/*
 * Starts a Play application with its configured modules against an in-process MongoDB server, and
 * gives test classes helpers to route fake requests, read bodies, log in and poll for background
 * work. One test instance per class lets the non-static @BeforeAll and @AfterAll methods share the
 * server and application fields. JUnit runs this class's @BeforeAll before a subclass's, so
 * fixtures such as AccountingTest's can already route requests.
 */
package tests;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.fasterxml.jackson.databind.JsonNode;

import de.bwaldvogel.mongo.MongoServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import stubs.mongo.MongoServerStandIn;

/**
 * Builds the real application (the modules of application.conf) against an in-process MongoDB stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ApplicationTest {

	protected MongoServer mongoServer;

	protected Application app;

	@BeforeAll
	void startApplication() {
		mongoServer = MongoServerStandIn.create();
		// bind() returns the address the server listens on, and the Mongo URI is built from its
		// port.
		InetSocketAddress address = mongoServer.bind();
		app = builder().configure("mongodb.uri", "mongodb://127.0.0.1:" + address.getPort())
				.build();
		Helpers.start(app);
	}

	/** The application's builder: a test class may override bindings here. */
	protected GuiceApplicationBuilder builder() {
		return new GuiceApplicationBuilder();
	}

	@AfterAll
	void stopApplication() {
		// The application is stopped before the database server it is connected to.
		Helpers.stop(app);
		mongoServer.shutdownNow();
	}

	protected Http.RequestBuilder request(String method, String uri) {
		// Uses the same host name that hostContext() looks up.
		return Helpers.fakeRequest(method, uri).host("localhost");
	}

	protected Result route(Http.RequestBuilder request) {
		return Helpers.route(app, request);
	}

	protected static String basic(String login, String password) {
		// Example: admin and admin give "Basic YWRtaW46YWRtaW4=".
		return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	}

	protected HostContext hostContext() {
		try {
			return app.injector().instanceOf(OBContextManager.class).getHostContext("localhost");
		} catch (Exception e) {
			// Wrapped unchecked so helpers and tests can call this without declaring exceptions.
			throw new IllegalStateException(e);
		}
	}

	/** Test setup only: puts a licence (100 clients, 1000 documents, advanced mode) in memory, as if a licence server had granted it. */
	protected void setLicence() {
		// Only sets a licence when none is held, so repeated logins keep the first one.
		if (hostContext().getAuthenticationContext().getLicencesInfo() == null)
			hostContext().getAuthenticationContext().setLicencesInfo(
					new LicencesInfo(List.of(new LicenceInfo("test", 100, 1000, true, System.currentTimeMillis(), -1))));
	}

	/** Creates the administrator admin/admin if needed, sets the licence in memory and logs in: the bearer token. */
	protected String loginToken() {
		UserDAO users = app.injector().instanceOf(UserDAOFactory.class).create(hostContext());
		// Creates the administrator only once, so tests sharing one application can each call
		// this.
		if (users.getByLogin("admin") == null) {
			CaptureUser admin = new CaptureUser();
			admin.setLogin("admin");
			admin.setAdministrator(true);
			admin.changePassword("admin");
			users.save(admin);
		}
		setLicence();
		Result result = route(request("GET", "/ws/user/tokenAuthentication").header("Authorization", basic("admin", "admin")));
		return json(result).get("token").asText();
	}

	/** Waits up to 10 s for work done in the background. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// At most 100 polls, 100 ms apart; the final assertion checks once more, so a condition
		// met during the last sleep still passes.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	protected String body(Result result) {
		// Reading the body needs the application's materializer because Play results may carry a
		// streamed body.
		return Helpers.contentAsString(result, app.asScala().materializer());
	}

	protected JsonNode json(Result result) {
		return Json.parse(body(result));
	}
}
