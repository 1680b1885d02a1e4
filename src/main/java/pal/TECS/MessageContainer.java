package pal.TECS;

import org.apache.thrift.TBase;

// A message queued by PALClient.send, with the pattern of client names it goes to.
public record MessageContainer(String toWhom, TBase message)
{
	public String getToWhom()
	{
		return toWhom;
	}

	public TBase getMessage()
	{
		return message;
	}
}
