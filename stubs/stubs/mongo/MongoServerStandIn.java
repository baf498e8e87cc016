// Stand-in for the MongoDB server: an in-memory MongoDB-protocol server (de.bwaldvogel mongo-java-server).
// Start: see README.md. Argument: the port (default 27017, the one conf/application.conf names).
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public final class MongoServerStandIn {

	/**
	 * The stand-in speaks the wire protocol of MongoDB 4.2, the oldest that the 5.x driver accepts.
	 */
	private static final MongoVersion VERSION = new MongoVersion() {

		@Override
		public List<Integer> getVersionArray() {
			return List.of(4, 2, 0);
		}

		@Override
		public int getWireVersion() {
			return 8;
		}
	};

	private MongoServerStandIn() {
	}

	public static MongoServer create() {
		return new MongoServer(new MemoryBackend().version(VERSION));
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = create();
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		Thread.currentThread().join();
	}
}
