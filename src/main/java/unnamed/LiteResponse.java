/*
 * Decodes a large tagged response from a PacketBuffer into its fields in a fixed tag order, with
 * every read using the flag false. Each list or map field is first seeded with one sample element
 * or entry, and the object that read or readMap returns replaces it. Headers sent by the server
 * are topped up from a header map cached for the current language.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LiteResponse extends StructBase
{	
	public byte[] sessionKey=new byte[0];
	public byte[] cookie=new byte[0];
	public int serverTime;
	public Vector rpcServers=null, proxyServers=null;
	public byte[] token=new byte[0], signature=new byte[0], nonce=new byte[0];
	public Vector ipList=null;
	public int flags;
	public String updateUrl, updateMessage, deviceId;
	public byte[] extraData;
	public Hashtable headerMap;
	public int headerCount;
	public Hashtable paramMap;
	public int paramCount;
	public Hashtable optionMap;
	public int optionCount;
	public int statusCode, errorCode;
	private Vector domainList;
	public Vector urlNames, urlTargets;
	private Vector routeList, entryList, portRanges;
	public int maxAge;
	public Vector redirectList=null;
	public int redirectCount;
	public byte[] homeContent=new byte[0];
	public int startTime, endTime;
	public byte reserved;
	public String contentType, contentEncoding;
	public byte priority;
	public Vector cookieList, tagList;
	public int sequence, timeout;
	public Vector extraList, extraVersions, extraValues;
	
	public final void readFrom( PacketBuffer buffer ) throws IOException{
		// Tag 0 and tags 53, 80, 82 and 114 are read only to pass them, and their values are
		// dropped.
		buffer.readLong( 0,false );
		sessionKey=(byte[])buffer.readBytes( (byte)0,31,false );
		cookie=(byte[])buffer.readBytes( (byte)0,32,false );
		serverTime=(int)buffer.readLong( 33,false );
		rpcServers=new Vector();
		rpcServers.addElement( "" );
		rpcServers=buffer.read( rpcServers,34,false );
		proxyServers=new Vector();
		proxyServers.addElement( "" );
		proxyServers=buffer.read( proxyServers,35,false );
		token=(byte[])buffer.readBytes( (byte)0,36,false );
		signature=(byte[])buffer.readBytes( (byte)0,37,false );
		nonce=(byte[])buffer.readBytes( (byte)0,38,false );
		flags=(int)buffer.readLong( 50,false );
		updateUrl=buffer.readString( 51,false );
		updateMessage=buffer.readString( 52,false );
		buffer.readString( 53,false );
		buffer.readLong( 80,false );
		deviceId=buffer.readString( 81,false );
		buffer.readString( 82,false );
		extraData=(byte[])buffer.readBytes( (byte)0,83,false );
		domainList=new Vector();
		domainList.addElement( "" );
		domainList=buffer.read( domainList,86,false );
		urlNames=new Vector();
		urlNames.addElement( "" );
		urlNames=buffer.read( urlNames,87,false );
		urlTargets=new Vector();
		urlTargets.addElement( "" );
		urlTargets=buffer.read( urlTargets,88,false );
		routeList=new Vector();
		routeList.addElement( "" );
		routeList=buffer.read( routeList,89,false );
		entryList=new Vector();
		entryList.addElement( "" );
		entryList=buffer.read( entryList,90,false );
		portRanges=new Vector();
		// portRanges is seeded with an Integer, unlike the string lists around it, so its elements
		// decode as integers.
		portRanges.addElement( new Integer( 0 ));
		portRanges=buffer.read( portRanges,91,false );
		maxAge=(int)buffer.readLong( 92,false );
		redirectList=new Vector();
		redirectList.addElement( "" );
		redirectList=buffer.read( redirectList,93,false );
		redirectCount=(int)buffer.readLong( 94,false );
		homeContent=(byte[])buffer.readBytes( (byte)0,95,false );
		startTime=(int)buffer.readLong( 96,false );
		endTime=(int)buffer.readLong( 97,false );
		reserved=(byte)buffer.readLong( 98,false );
		contentType=buffer.readString( 99,false );
		contentEncoding=buffer.readString( 100,false );
		priority=(byte)buffer.readLong( 101,false );
		optionMap=new Hashtable();
		// The option map is seeded with an Integer key mapped to a one-string Vector, giving
		// readMap the key and value types.
		Vector values=new Vector( 1 );
		values.addElement( "" );
		optionMap.put( new Integer( 0 ),values );
		optionMap=buffer.readMap( optionMap,102,false );
		optionCount=(int)buffer.readLong( 103,false );
		statusCode=(int)buffer.readLong( 104,false );
		errorCode=(int)buffer.readLong( 105,false );
		ipList=new Vector();
		// ipList elements decode as byte arrays.
		ipList.addElement( new byte[0] );
		ipList=buffer.read( ipList,110,false );
		cookieList=new Vector();
		cookieList.addElement( "" );
		cookieList=buffer.read( cookieList,111,false );
		tagList=new Vector();
		tagList.addElement( "" );
		tagList=buffer.read( tagList,112,false );
		sequence=(int)buffer.readLong( 113,false );
		buffer.readLong( 114,false );
		headerMap=new Hashtable();
		// Header keys are Integers and values are byte arrays, the same shape as the cached map
		// below, which lets the two be merged.
		headerMap.put( new Integer( 0 ),new byte[0] );
		headerMap=buffer.readMap( headerMap,115,false );
		headerCount=(int)buffer.readLong( 116,false );
		// The cached headers are merged only when the header count, read at tag 116 after the map
		// itself, is nonzero.
		if((headerCount!=0)){
			// merge the locally cached headers for the current language
			byte[] cachedBytes=null;
			// Only languages 1 and 11 have a cached block; for any other language nothing is
			// merged.
			if(( LocaleManager.language==1 )){ 
				cachedBytes=PrefStore.getCacheStore().getBytes( 65566 );
			}else if(( LocaleManager.language==11 )){
				cachedBytes=PrefStore.getCacheStore().getBytes( 65567 );
			}
			if( cachedBytes!=null){
				Hashtable cachedMap=new Hashtable();
				// The cached block is a standalone buffer read from offset 0, with its map at tag
				// 0.
				PacketBuffer cachedBuffer=new PacketBuffer( cachedBytes, 0 );
				cachedMap.put( new Integer( 0 ),new byte[0] );
				cachedMap=cachedBuffer.readMap( cachedMap,0,false );
				for(Enumeration keys=cachedMap.keys();keys.hasMoreElements();){
					Integer key=(Integer)keys.nextElement();
					// Server values win, and cached entries fill only keys the server did not
					// send. With server {1:a} and cache {1:x, 2:y}, the result is {1:a, 2:y}.
					if(!(headerMap.containsKey(key))){
						headerMap.put( key,cachedMap.get( key ));
					}
				}
			}
		}
		paramMap=new Hashtable();
		// Unlike the other maps, paramMap is keyed by String.
		paramMap.put( new String( "" ),new byte[0] );
		paramMap=buffer.readMap( paramMap,117,false );
		paramCount=(int)buffer.readLong( 118,false );
		timeout=(int)buffer.readLong( 119,false );
		extraList=new Vector();
		extraList.addElement( "" );
		extraList=buffer.read( extraList,130,false );
		extraVersions=new Vector();
		extraVersions.addElement( "" );
		extraVersions=buffer.read( extraVersions,131,false );
		extraValues=new Vector();
		// extraValues elements decode as byte arrays.
		extraValues.addElement( new byte[1] );
		extraValues=buffer.read( extraValues,132,false );
	}
	public final String getTypeName(){
		return "MTT.LiteRsp";
	}
}
