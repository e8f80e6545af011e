/*
 * Holds one campaign parsed from a JSON object of the ad service's reply. The constructor reads
 * all seven fields once and the getters only expose them. picFile is the one field open to change,
 * and it is assigned from outside once the image is on disk.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Ad
//
//  one campaign of the ad service's reply. picFile is null until its image is cached.
//
/////////////////////////////////////////////////////////////////////////////////////////////////////////

public class Ad
{
	private String					_campaignId;
	private int						_status;
	private String					_protocol;
	private int						_repeat;
	private String					_storeUrl;
	private String					_imageUrlPortrait;
	private String					_imageUrlLandscape;
	
	/**
	 * Public, and never set by the constructor, so toString prints null here until some caller
	 * assigns the cached file.
	 */
	public File						picFile;
	
	
	/**
	 * Every key is required, because getString and getInt throw JSONException when a key is
	 * missing or its value doesn't fit the type. One incomplete campaign object therefore fails
	 * the whole constructor, and the caller must decide whether to skip it or give up.
	 */
	public Ad(JSONObject json) throws JSONException {
		_campaignId = json.getString("campaignId");
		_status = json.getInt("status");
		_protocol = json.getString("protocol");
		_repeat = json.getInt("repeat");
		_storeUrl = json.getString("storeUrl");
		_imageUrlPortrait = json.getString("imageUrlPortrait");
		_imageUrlLandscape = json.getString("imageUrlLandscape");
	}
	
	public String get_campaignId() {
		return _campaignId;
	}
	
	public int get_status() {
		return _status;
	}
	
	public String get_protocol() {
		return _protocol;
	}
	
	public int get_repeat() {
		return _repeat;
	}
	
	public String get_storeUrl() {
		return _storeUrl;
	}
	
	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}
	
	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}
	
	@Override
	public String toString() {
		return "Ad [campaignId=" + _campaignId + ", status=" + _status + ", protocol=" + _protocol + ", repeat=" + _repeat 
				+ ", storeUrl=" + _storeUrl + ", picFile=" + picFile + "]";
	}
}
