// Stand-in for the TECS event server, written for this project: relays each event from a PSClient
// to every connected client whose name matches the event's target as a regular expression and that
// subscribed to its type, the sender included, with the sender's name as the source.
// Start: PSServer [port], port 9000 by default.
package de.dfki.tecs.ps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PSServer
{
	private record Peer(String name, Set<String> etypes, DataOutputStream out)
	{
	}

	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		System.out.println("relaying on port " + server.getLocalPort());
		serve(server);
	}

	// A client's name and types are read before the next is accepted, so clients are registered
	// in the order they connect.
	public static void serve(ServerSocket server)
	{
		List<Peer> peers = new CopyOnWriteArrayList<>();
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				String name = in.readUTF();
				Set<String> etypes = new HashSet<>();
				for (int n = in.readInt(); n > 0; n--)
				{
					etypes.add(in.readUTF());
				}
				Peer peer = new Peer(name, etypes, new DataOutputStream(socket.getOutputStream()));
				peers.add(peer);
				new Thread(() -> relay(peer, in, peers)).start();
			} catch (IOException e)
			{
				// a client that did not introduce itself, or the server closed
			}
		}
	}

	private static void relay(Peer from, DataInputStream in, List<Peer> peers)
	{
		try (in)
		{
			while (true)
			{
				String target = in.readUTF();
				String etype = in.readUTF();
				byte[] data = PSClient.readData(in);
				for (Peer to : peers)
				{
					if (to.name().matches(target) && to.etypes().contains(etype))
					{
						synchronized (to.out())
						{
							try
							{
								PSClient.write(to.out(), from.name(), etype, data);
							} catch (IOException e)
							{
								// gone: its own thread removes it
							}
						}
					}
				}
			}
		} catch (IOException e)
		{
			peers.remove(from);
		}
	}
}
