/*
 * Volley POST request that sends its parameters as a multipart form body. The constructor gives
 * PostRequest null params and keeps its own map. getBody writes that map as one form-data part per
 * key and closes it with the end boundary, while getBodyContentType announces the boundary in the
 * header.
 */
package com.syrodex.util;

import android.util.Log;

import com.android.volley.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class PostFormRequest extends PostRequest{
	
	private static final String BOUNDARY = "---------------------------7d931c5d043e"; //数据分隔线   
    private static final String END_BOUNDARY = "-----------------------------7d931c5d043e--\r\n"; //定义数据分隔线  
    
    /**
     * In a multipart body, each delimiter must be "--" followed by the boundary named in the
     * header, and the final delimiter must also end in "--", so these strings must stay in step
     * with BOUNDARY.
     */
    private static final String ENTRY_BOUNDARY = "-----------------------------7d931c5d043e"; //定义数据分隔线  
	
	private Map<String, String> params;
	

    public PostFormRequest(String url, Map<String, String> params, ResponseListener listener) {
        super(url, null, listener);
        this.params = params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // With no params, getBody returns null and no body is sent.
        if (params == null || params.size() == 0) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Set<String> keys = params.keySet();

        try {
        	
            for (String key :keys){
            	// Each part is the delimiter, a CRLF, a disposition line naming the key, a blank
            	// line, the value and a CRLF; for example, key "page" with value "2" gives a part
            	// whose content is "2".
            	StringBuffer temp = new StringBuffer();
            	temp.append(ENTRY_BOUNDARY);
            	temp.append("\r\n");
        		temp.append("Content-Disposition: form-data;name=\"");
        		temp.append(key);
        		temp.append("\"");
        		temp.append("\r\n\r\n");
        		temp.append(params.get(key));
        		temp.append("\r\n");
            	// Encoded with getParamsEncoding. If an IOException occurs, it is printed and
            	// whatever was already written is returned.
            	bos.write(temp.toString().getBytes(getParamsEncoding()));
            }
        	bos.write(END_BOUNDARY.getBytes(getParamsEncoding()));

        } catch (IOException e) {
            e.printStackTrace();
        }
        // the body carries credentials, so only its size is logged
        Log.v("123", "=======getBody=======\n"+bos.size());
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }
}
