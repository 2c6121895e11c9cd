/*
 * A task, built on AbsTask, that asks the server at UpdateManager.server, through the
 * "/version/getLastVersionMsg" method, for the newest version record. GetLastVersionMsgRequest
 * carries the type, player id and client version, and logs its values and body parameters.
 * praseJson turns the response's "items" object into a GetLastVersionMsgResult for the completion
 * listener. Extra logging depends on UpdateManager.serverCode being greater than 0.
 */
package com.calsavex.checkupdate;

import android.content.Context;
import android.util.Log;

import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class GetLastVersionMsgTask extends AbsTask<GetLastVersionMsgTask.GetLastVersionMsgResult> {

	public GetLastVersionMsgTask(Context context,
			GetLastVersionMsgRequest mRequest,
			OnTaskCompleteListener<GetLastVersionMsgResult> taskCompleteListener) {
		super(context, mRequest, taskCompleteListener);
	}
	
	public GetLastVersionMsgTask(Context context,
			GetLastVersionMsgRequest mRequest) {
		super(context, mRequest);
	}

    @Override
    protected void init() {
    	// Clears the inherited needHeader flag for this task only.
    	needHeader = false;
    }

	@Override
	protected String getApiMethodName() {
		
		return "/version/getLastVersionMsg";
	}
	
	@Override
	protected String getRequesturl() {
		// This log is written at error level on every call, whatever UpdateManager.serverCode
		// holds.
		Log.e("nero", "GetLastVersionMsgTask:" + UpdateManager.server);
		return UpdateManager.server;
	}

	@Override
	protected GetLastVersionMsgResult praseJson(JSONObject json)
			throws Throwable {
		// Response logging happens only when UpdateManager.serverCode is greater than 0.
		if (UpdateManager.serverCode > 0) {
			Log.i("nero", "GetLastVersionMsgTask:" + json.toString());
		}

		// optJSONObject returns null when "items" is missing or not an object, and the constructor
		// would then throw NullPointerException, which leaves praseJson through its throws clause.
		return new GetLastVersionMsgResult(json.optJSONObject("items"));
	}


	public static final class GetLastVersionMsgRequest extends AbsRequest {
        public int type;
        public String playerId;

        /**
         * 当前软件版本号
         */
        public String clientVersion;

		public GetLastVersionMsgRequest(int type, String playerId, String clientVersion) {
			this.type = type;
			this.playerId = playerId;
			this.clientVersion = clientVersion;
			// The constructor logs the three values as one query-style string only when serverCode
			// is positive.
			if (UpdateManager.serverCode > 0) {
				Log.i("nero", "GetLastVersionMsgRequest:type="+ type + "&playerId=" + playerId + "&clientVersion=" + clientVersion);
			}
		}

		@Override
		public List<NameValuePair> getBody(Context context) {
			// Every parameter of the base body is logged on each call, without the
			// UpdateManager.serverCode check used in the constructor. The same list is returned.
			List<NameValuePair> parmas = super.getBody(context);
			Log.i("json", "<--------request:"
					+ getClass().getSimpleName() + "----------->start");
			int size = parmas.size();
			for (int i = 0; i < size; i++) {
				NameValuePair item = parmas.get(i);
				Log.i("json", item.getName() + " ：" + item.getValue());
			}
			Log.i("json", "<--------request:"
					+ getClass().getSimpleName() + "----------->end");

			return parmas;
		}
	}

	public static final class GetLastVersionMsgResult implements Serializable {
		//版本
		public String version_name;
		public String file_name;
		public String md5;
		public String version_note;
		public int type;
		public int version_code;
        public int forceUpdate;

		/**
		 * optString and optInt never throw on a missing key; they give an empty string and 0, so a
		 * record without version_code reads as version 0 and forceUpdate as 0.
		 */
		public GetLastVersionMsgResult(JSONObject indexObject) {
			version_name = indexObject.optString("version_name");
			file_name = indexObject.optString("file_name");
			md5 = indexObject.optString("md5");
			version_note = indexObject.optString("version_note");
			type = indexObject.optInt("type");
			version_code = indexObject.optInt("version_code");
            forceUpdate = indexObject.optInt("forceUpdate");
		}

	}
}
