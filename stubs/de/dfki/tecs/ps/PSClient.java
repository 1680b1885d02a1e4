// Stand-in for the TECS library, written for this project from PALClient's calls: a client of
// the relay server PSServer over TCP. It first sends its name and types, then frames.
package de.dfki.tecs.ps;

import de.dfki.tecs.Event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;

public class PSClient
{
	private final String name;
	private final String host;
	private final int port;
	private final List<String> etypes = new ArrayList<>();
	private final ConcurrentLinkedQueue<Event> received = new ConcurrentLinkedQueue<>();
	private volatile boolean connected;
	private Socket socket;
	private DataOutputStream out;

	public PSClient(String name, String host, int port)
	{
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public void subscribe(String etype)
	{
		etypes.add(etype);
	}

	public void connect()
	{
		try
		{
			socket = new Socket(host, port);
			out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(name);
			out.writeInt(etypes.size());
			for (String etype : etypes)
			{
				out.writeUTF(etype);
			}
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			connected = true;
			Thread reader = new Thread(() -> {
				try
				{
					while (true)
					{
						received.add(new Event(in.readUTF(), in.readUTF(), readData(in)));
					}
				} catch (IOException e)
				{
					connected = false;
				}
			});
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean canRecv()
	{
		return !received.isEmpty();
	}

	public Event recv()
	{
		return received.poll();
	}

	public synchronized void send(String target, String etype, TBase message)
	{
		try
		{
			write(out, target, etype, new TSerializer().serialize(message));
		} catch (TException e)
		{
			throw new IllegalStateException(e);
		} catch (IOException e)
		{
			disconnect();
		}
	}

	public void disconnect()
	{
		connected = false;
		try
		{
			socket.close();
		} catch (IOException e)
		{
		}
	}

	// A frame: target (to the server) or source (from it), type, then the Thrift bytes.
	static void write(DataOutputStream out, String who, String etype, byte[] data) throws IOException
	{
		out.writeUTF(who);
		out.writeUTF(etype);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	static byte[] readData(DataInputStream in) throws IOException
	{
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}
}
