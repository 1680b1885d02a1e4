// Stand-in for the TECS library, written for this project from PALClient's calls alone: one event
// as it arrives from the relay server de.dfki.tecs.ps.PSServer.
package de.dfki.tecs;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;

public class Event
{
	private final String source;
	private final String etype;
	private final byte[] data;

	public Event(String source, String etype, byte[] data)
	{
		this.source = source;
		this.etype = etype;
		this.data = data;
	}

	public String getSource()
	{
		return source;
	}

	public String getEtype()
	{
		return etype;
	}

	public void parseData(TBase message)
	{
		try
		{
			new TDeserializer().deserialize(message, data);
		} catch (TException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
