/*
 * Wraps a publish/subscribe client so that message objects can be sent to and received from other
 * named clients, with selected text fields encrypted in transit. Handlers are registered per event
 * type with subscribe. startListening then subscribes those types with the server, connects, and
 * starts one thread. Each pass of that thread drains every waiting event into onEvent and sends at
 * most one queued message. Incoming events are turned back into message objects by reflection,
 * decrypted in place and passed to the handlers. Outgoing messages wait in a locked queue, and the
 * listener thread copies and encrypts each one before sending it.
 */
package pal.TECS;

import de.dfki.tecs.Event;
import de.dfki.tecs.ps.PSClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TBase;

public class PALClient
{

	private static final String eventPackageName="pal.TECS"; 
	protected PSClient _currentClient = null;
	private String _clientName;
	private CryptoHelper cryptoHelper;

	
	/**
	 * One CryptoHelper built from key serves both encrypt for outgoing messages and decrypt for
	 * incoming ones.
	 */
	public PALClient(String hostIP, String clientName, int port, String key)
	{
		_clientName = clientName;
		_currentClient= new PSClient(clientName, hostIP,port);
		this.subscribedEvents=new ConcurrentHashMap<String,List<EventHandler<? extends TBase>>>();
		cryptoHelper=new CryptoHelper(key);
	}

	/**
	 * Same as the other constructor, with the port fixed at 9000.
	 */
	public PALClient(String hostIP, String clientName, String key) {
		
		_clientName = clientName;
		_currentClient= new PSClient(clientName, hostIP,9000);
		this.subscribedEvents=new ConcurrentHashMap<String,List<EventHandler<? extends TBase>>>();
		cryptoHelper=new CryptoHelper(key);
	}
	
	/**
	 * Handlers are appended, so the same handler added twice is called twice per event. Only types
	 * present when startListening runs are subscribed with the server.
	 */
	public void subscribe(String eventType, EventHandler<? extends TBase> handler)
	{
		
		// Concurrent collections, as the listener thread reads them while this adds.
		List<EventHandler<? extends TBase>> handlers=this.subscribedEvents.get(eventType);
		if(handlers==null)
		{
			handlers=new CopyOnWriteArrayList<EventHandler<? extends TBase>>();			
			subscribedEvents.put(eventType, handlers);
		}
		handlers.add(handler);
	
	}
	
	/**
	 * Maps each event type to its handlers, kept in registration order.
	 */
	protected Map<String,List<EventHandler<? extends TBase>>> subscribedEvents;
	
	/**
	 * Events of types with no handlers are ignored. The message class needs a public no-argument
	 * constructor. If the class lookup or construction fails, the stack trace is printed and the
	 * event is dropped.
	 */
	protected void onEvent(Event event)
	{
		String eventType=event.getEtype();
				
		if(this.subscribedEvents.containsKey(eventType))		
		{
			
			Object o;
			try
			{
				// the event type is the simple name of a message class in this package
				String className=eventPackageName+"."+ eventType;
				Constructor<?> constructor = Class.forName(className).getConstructor();
				
				o=constructor.newInstance();
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e)
			{
				e.printStackTrace();
				return;
			}
			
			// Fills the new instance from the event payload, and only then decrypts its fields in
			// place.
			event.parseData((TBase)o);
			o=decrypt((TBase)o);
	
			// Events whose source is this client's own name are parsed but never handed to
			// handlers, so a broadcast that reaches its sender is not handled.
			if(!event.getSource().equals(_clientName))
			{
				for(EventHandler h: this.subscribedEvents.get(eventType))
				{
					h.handleEvent((TBase) o);
				}
			}
		}
	}
	
	public void send(TBase event)
	{
		// ".*" addresses every client
		this.send(".*",event);
	}
		
	/**
	 * Only queues the message. It is transmitted later on the listener thread, in FIFO order, and
	 * nothing leaves before startListening has connected.
	 */
	public void send(String toWhom, TBase toSend)
	{
		synchronized(itemsToSendLock)
		{
			MessageContainer mc=new MessageContainer(toWhom,toSend);
			itemsToSend.add(mc);
		}
		
	}
	
	/**
	 * Filled by send and emptied by the listener thread, so every access is guarded by
	 * itemsToSendLock.
	 */
	protected LinkedList<MessageContainer> itemsToSend=new LinkedList<MessageContainer>();	
	private Object itemsToSendLock=new Object();

	/**
	 * Chooses the fields by the runtime simple class name, changes the given object in place and
	 * returns it. Types not listed, and fields not named here, go out unchanged.
	 */
	protected TBase encrypt(TBase toSend) {
				
		String messageType = toSend.getClass().getSimpleName();
		
		
		
		switch (messageType) {
		case "UserTextFeedback":
			UserTextFeedback msg = (UserTextFeedback) toSend;
			msg.setContent(cryptoHelper.EncryptText(msg.getContent()));
			break;
		case "PushRequest":
			PushRequest msgpr = (PushRequest) toSend;
			msgpr.setData(cryptoHelper.EncryptTextListOfList(msgpr.getData()));
			break;
			
		case "PullResponse":
			PullResponse msgpu = (PullResponse) toSend;
			msgpu.setData(cryptoHelper.EncryptTextListOfList(msgpu.getData()));
			break;	
			
		case "SystemInfo":
			SystemInfo msgSi = (SystemInfo) toSend;
			msgSi.setContent(cryptoHelper.EncryptText(msgSi.getContent()));
			break;
			
		case "Behaviour":
			Behaviour msgB = (Behaviour) toSend;
			msgB.setTextToSpeak(cryptoHelper.EncryptText(msgB.getTextToSpeak()));
			break;	
			
		case "LowLevelExecuteCommand":
			LowLevelExecuteCommand msgBLow = (LowLevelExecuteCommand) toSend;
			msgBLow.setTextToSpeak(cryptoHelper.EncryptText(msgBLow.getTextToSpeak()));
			break;
			
		case "UserSentiment":
			UserSentiment msgUS = (UserSentiment) toSend;
			msgUS.setContent(cryptoHelper.EncryptText(msgUS.getContent()));
			break;
		
		case "InterpretationResult":
			InterpretationResult msgIR = (InterpretationResult) toSend;
			// Each interpretation's da field is encrypted on its own.
			for (Interpretation i : msgIR.interpretations) {
				i.setDa(cryptoHelper.EncryptText(i.getDa()));
			}
			break;	
			
		case "JSONPullResponse":
			JSONPullResponse msgJPull = (JSONPullResponse) toSend;
			for (JSONPayload i: msgJPull.getData()) {
				i.setData(cryptoHelper.EncryptText(i.getData()));
			}
			break;
			
		case "JSONPushRequest":
			JSONPushRequest msgJPush = (JSONPushRequest) toSend;
			for (JSONPayload i: msgJPush.getData()) {
				i.setData(cryptoHelper.EncryptText(i.getData()));
			}
			break;
		
		default:
			break;
		}
		return toSend;
	}


	

	/**
	 * Mirrors encrypt case by case. A type or field added to one switch but not the other would
	 * reach handlers still encrypted, or with plain text run through DecryptText.
	 */
	protected TBase decrypt(TBase received) {
		String messageType = received.getClass().getSimpleName();
		
		switch (messageType) {
		case "UserTextFeedback":
			UserTextFeedback msg = (UserTextFeedback) received;
			msg.setContent(cryptoHelper.DecryptText(msg.getContent()));
			break;
		case "PushRequest":
			PushRequest msgpr = (PushRequest) received;
			msgpr.setData(cryptoHelper.DecryptTextListOfList(msgpr.getData()));
			break;
			
		case "PullResponse":
			PullResponse msgpu = (PullResponse) received;
			msgpu.setData(cryptoHelper.DecryptTextListOfList(msgpu.getData()));
			break;	
			
		case "SystemInfo":
			SystemInfo msgSi = (SystemInfo) received;
			msgSi.setContent(cryptoHelper.DecryptText(msgSi.getContent()));
			break;
			
		case "Behaviour":
			Behaviour msgB = (Behaviour) received;
			msgB.setTextToSpeak(cryptoHelper.DecryptText(msgB.getTextToSpeak()));
			break;	
			
		case "LowLevelExecuteCommand":
			LowLevelExecuteCommand msgBLow = (LowLevelExecuteCommand) received;
			msgBLow.setTextToSpeak(cryptoHelper.DecryptText(msgBLow.getTextToSpeak()));
			break;
			
		case "UserSentiment":
			UserSentiment msgUS = (UserSentiment) received;
			msgUS.setContent(cryptoHelper.DecryptText(msgUS.getContent()));
			break;
		
		case "InterpretationResult":
			InterpretationResult msgIR = (InterpretationResult) received;
			for (Interpretation i : msgIR.interpretations) {
				i.setDa(cryptoHelper.DecryptText(i.getDa()));
			}
			break;	
			
		case "JSONPullResponse":
			JSONPullResponse msgJPull = (JSONPullResponse) received;
			for (JSONPayload i: msgJPull.getData()) {
				i.setData(cryptoHelper.DecryptText(i.getData()));
			}
			break;
			
		case "JSONPushRequest":
			JSONPushRequest msgJPush = (JSONPushRequest) received;
			for (JSONPayload i: msgJPush.getData()) {
				i.setData(cryptoHelper.DecryptText(i.getData()));
			}
			break;
		
		default:
			break;
		}
		return received;
	}
	
	/**
	 * The simple class name is sent as the event type, which is the name onEvent on the receiving
	 * side resolves inside pal.TECS.
	 */
	protected void sendThis(MessageContainer event)
	{
		String name=event.getMessage().getClass().getSimpleName();		
		// encrypt a copy, so the caller's message keeps its plain text
		_currentClient.send(event.getToWhom(),name, encrypt(event.getMessage().deepCopy()));
	}
	
	/**
	 * Subscribes a snapshot of the current event types. A type first added after this call is not
	 * subscribed with the server.
	 */
	public void startListening()
	{	
		for(String event : this.subscribedEvents.keySet())
		{
			_currentClient.subscribe(event);
		}
		
		_currentClient.connect();
		
		Thread listenToClient = new Thread()  
		{  
			public void run() 
			{				
				while(_currentClient.isConnected())
				{	
					// Stays true only if this pass neither received nor sent anything, and only
					// such idle passes sleep.
					boolean emptyRun=true;
					while(_currentClient.canRecv())
					{
					    Event event = PALClient.this._currentClient.recv();
					    onEvent(event);
					    emptyRun=false;
					}
					MessageContainer input=null;
					// Takes at most one message under the lock, and sends it after the lock is
					// released, so send callers never wait on the network.
					synchronized(itemsToSendLock)
					{
						if(!itemsToSend.isEmpty())
						{
							input=itemsToSend.getFirst();								
							itemsToSend.removeFirst();
							emptyRun=false;
						}
					}
					if(input!=null)
					{
						sendThis(input);
					}
					if(emptyRun)
					{
						try {
							// Waits 100 ms on an idle pass instead of spinning on canRecv.
							Thread.sleep(100);
						} catch (InterruptedException ex) 
						{
							// An interrupt disconnects the client, which ends the loop once
							// isConnected reports false.
							_currentClient.disconnect();							
						}
					}
				    
				}
			}
		};
		listenToClient.start(); 
	}
	
	/**
	 * Disconnects only a connected client. The listener loop exits at its next isConnected check.
	 */
	public void disconnect()
	{
		if(this._currentClient!=null && this._currentClient.isConnected())
		{
			this._currentClient.disconnect();
		}
	}
	
}
