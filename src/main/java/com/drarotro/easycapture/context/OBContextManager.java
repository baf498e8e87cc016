/*
 * Maps each configured host domain to a HostContext built on first use, all sharing one MongoDB
 * client. Domains are lower-cased from the hostcontexts list; getHostContext builds a context by
 * opening its database, converting its configuration block to HostConfiguration and running the
 * licence check, then caches it. killHostContext drops a cached context, so the next request
 * rebuilds and rechecks it. The manager also holds JVM and cluster flags set by other code and
 * prints a status report.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.actors.heavytask.ClusterState;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bson.Document;

import play.inject.ApplicationLifecycle;
import play.libs.Json;

/**
 * Hosts of the server: the configured domains and the context of each, built on first use (its licences asked for again).
 */
@Singleton
public class OBContextManager {

	private final MongoClient mongoClient;

	/**
	 * LinkedHashMap keeps configuration order for getAllContext and the report; a repeated domain
	 * keeps its first position with the later entry's settings.
	 */
	private final Map<String, Config> hosts = new LinkedHashMap<>();

	private final Map<String, HostContext> contexts = new ConcurrentHashMap<>();

	private final DocumentBeanDaoFactory documentBeanDaoFactory;

	private final ILicenceServiceFactory licenceServiceFactory;

	private volatile boolean jvm64;

	private volatile ClusterState clusterState;

	@Inject
	public OBContextManager(OBConfiguration configuration, ApplicationLifecycle lifecycle,
			DocumentBeanDaoFactory documentBeanDaoFactory, ILicenceServiceFactory licenceServiceFactory) {
		Config config = configuration.getConfig();
		this.mongoClient = MongoClients.create(config.getString("mongodb.uri"));
		this.documentBeanDaoFactory = documentBeanDaoFactory;
		this.licenceServiceFactory = licenceServiceFactory;
		config.getConfigList("hostcontexts").forEach(h -> hosts.put(h.getString("domain").toLowerCase(), h));
		// Closes the shared MongoDB client when the application stops.
		lifecycle.addStopHook(() -> {
			mongoClient.close();
			return java.util.concurrent.CompletableFuture.completedFuture(null);
		});
	}

	public String extractDomain(String host) {
		String domain = host.trim().toLowerCase();
		// Bracketed IPv6 keeps its brackets: "[::1]:9000" gives "[::1]" and "Example.com:9000"
		// gives "example.com"; a "[" without "]" gives an empty string.
		if (domain.startsWith("[")) {
			return domain.substring(0, domain.indexOf(']') + 1);
		}
		int port = domain.indexOf(':');
		return port < 0 ? domain : domain.substring(0, port);
	}

	public HostContext getHostContext(String domain) throws OBContextException {
		Config host = hosts.get(domain == null ? "" : domain.toLowerCase());
		if (host == null) {
			throw new OBContextException("Unknown host context: " + domain);
		}
		// computeIfAbsent builds each domain at most once; if building or the licence check
		// throws, nothing is stored and the next call tries again.
		return contexts.computeIfAbsent(domain.toLowerCase(), d -> {
			HostContext context = new HostContext(d, mongoClient.getDatabase(host.getString("database")),
					Json.mapper().convertValue(host.getConfig("configuration").root().unwrapped(), HostConfiguration.class));
			licenceServiceFactory.create(context).checkLicences();
			return context;
		});
	}

	public Iterable<HostContext> getAllContext() {
		List<HostContext> all = new ArrayList<>();
		for (String domain : hosts.keySet()) {
			try {
				all.add(getHostContext(domain));
			} catch (OBContextException e) {
				// Keys come from hosts, so getHostContext cannot reject them; this builds every
				// context not yet loaded.
				throw new IllegalStateException(e);
			}
		}
		return all;
	}

	public long getTotalServerDocuments() {
		long total = 0;
		for (HostContext context : getAllContext()) {
			// An empty filter counts every document of each host's DAO.
			total += documentBeanDaoFactory.create(context).count(new Document());
		}
		return total;
	}

	/**
	 * Drops the context of a domain (the caller's own when empty); it is built anew on its next request.
	 */
	public boolean killHostContext(HostContext caller, String domain) {
		String target = domain == null || domain.isEmpty() ? caller.getDomain() : domain.toLowerCase();
		// Registered clients and progress indicators live in the dropped HostContext and are lost;
		// true only if a loaded context was removed.
		return contexts.remove(target) != null;
	}

	public boolean isJvm64() {
		return jvm64;
	}

	public void setJvm64(boolean jvm64) {
		this.jvm64 = jvm64;
	}

	public ClusterState getClusterState() {
		return clusterState;
	}

	public void setClusterState(ClusterState clusterState) {
		this.clusterState = clusterState;
	}

	public String maintenancePrint() {
		StringBuilder print = new StringBuilder();
		Runtime runtime = Runtime.getRuntime();
		print.append("JVM 64: ").append(jvm64).append('\n');
		// 1048576 bytes is one MB and integer division floors: 402653184 used bytes print as 384.
		print.append("Memory: ").append((runtime.totalMemory() - runtime.freeMemory()) / 1048576).append(" MB used of ")
				.append(runtime.maxMemory() / 1048576).append(" MB\n");
		print.append("Cluster: ").append(clusterState).append('\n');
		for (String domain : hosts.keySet()) {
			// contexts.get leaves unloaded hosts unbuilt, unlike getAllContext.
			HostContext context = contexts.get(domain);
			print.append("Host ").append(domain).append(": ");
			if (context == null) {
				print.append("not loaded\n");
			} else {
				print.append("database ").append(context.getDatabase().getName()).append(", sessions ")
						.append(context.getAuthenticationContext().getElementsRegistered().size()).append('\n');
			}
		}
		return print.toString();
	}

	public String maintenancePrintFlat() {
		// Trimming drops the last newline, so "a\nb\n" becomes "a;b".
		return maintenancePrint().trim().replace('\n', ';');
	}
}
