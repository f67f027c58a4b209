// The MongoDB stand-in: mongo-java-server with its in-memory backend, bound to 127.0.0.1 on the port given as
// argument (default 27017); runs until killed.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class MongoStandInServer {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        InetSocketAddress address = server.getLocalAddress();
        System.out.println("MongoDB stand-in listening on " + address.getHostString() + ":" + address.getPort());
        Thread.currentThread().join();
    }
}
