/*
 * Holds branding values. They move between peers as a Message with a fixed field order, and to and
 * from a Java Properties file. The properties file carries only the installer name format, the two
 * keep flags and the application name. The splash image and favicon travel only in messages.
 */
package com.syrorio.shelp.tech.admin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import utils.files.FileUtil;
import utils.message.Message;

public class BrandingSettings {
	
	public byte[] splashImagePNG = null;
	
	public byte[] favico = null;
	
	public String appName = null;
	
	/**
	 * installer file naming
	 */
	public String supportExeFormat = null;
	
	public boolean supportExeKeepOS = true;
	
	public boolean supportExeKeepType = true;
	
	public static final String PROP_SUPPORT_EXE = "SUPPORT_EXE_NAME";
	public static final String PROP_KEEP_OS = PROP_SUPPORT_EXE + "_KEEP_OS";
	public static final String PROP_KEEP_TYPE = PROP_SUPPORT_EXE + "_KEEP_TYPE";
	public static final String PROP_APP_NAME = "APPLICATION_NAME";
	
	
	/**
	 * Field order here must match the read order in fromMessage exactly.
	 */
	public Message toMessage(){
		 Message m = new Message();
		 m.append(splashImagePNG);
		 m.append(favico);
		 m.append(appName);
		 m.append(supportExeFormat);
		 m.append(supportExeKeepOS);
		 m.append(supportExeKeepType);
		 return m;
	 }
	
	public static BrandingSettings fromMessage(Message m){
		 BrandingSettings s = new BrandingSettings();
		 s.splashImagePNG = m.getNextByteArray();
		 s.favico = m.getNextByteArray();
		 s.appName = m.getNextString();
		 s.supportExeFormat = m.getNextString();
		 s.supportExeKeepOS = m.getNextBoolean();
		 s.supportExeKeepType = m.getNextBoolean();
		 return s;
	 }
	
	/**
	 * The File passed in is read as the properties content itself. If it is null or missing, the
	 * method returns and leaves every field unchanged.
	 */
	public void loadFromProperties(File installDir){
		 if(installDir == null || !installDir.exists()){
			 return;
		 }
		 
		 try{
			 Properties p = new Properties();
			 
			 p.load(new ByteArrayInputStream(FileUtil.readFile(installDir)));
			 
			 String f = (String) p.get(PROP_SUPPORT_EXE);
			 
			 
			 // A missing key keeps the current format and a blank value clears it. Otherwise the
			 // value is sanitized, e.g. "My App!" becomes "My App_".
			 if(f != null){
				 f = f.trim(); 
				 if(f.length() == 0){
					 supportExeFormat = null;
				 }
				 else{
					 supportExeFormat = new String(convertToValidCDName(f.toCharArray()));
				 }
			 }
			
			 try{
				 // A missing key throws a NullPointerException that is swallowed, keeping the
				 // current flag. Any value other than "true", ignoring case, sets false.
				 this.supportExeKeepOS = ((String) p.get(PROP_KEEP_OS)).equalsIgnoreCase("true");
			 }catch(Exception e){ }
			
			 try{
				 this.supportExeKeepType = ((String) p.get(PROP_KEEP_TYPE)).equalsIgnoreCase("true");
			 }catch(Exception e){ }

			 try{
				 // A missing key sets appName to null, unlike a missing exe format, which keeps
				 // the previous value.
				 this.appName = (String) p.get(PROP_APP_NAME);
			 }catch(Exception e){ }
		 
		 }catch(Throwable t){
			 // A read or parse failure is only printed. Fields set before the failure keep their
			 // new values.
			 t.printStackTrace();
		 }
	}
	
	/**
	 * Replaces every character other than space, underscore, digits and ASCII letters with '_'.
	 */
	private char[] convertToValidCDName(char[] c){
		// Edits the array in place and returns it. For example "a-b.é" becomes "a_b__", since
		// non-ASCII letters are replaced as well.
		for(int i = 0;i < c.length;i++){
			if(c[i] == ' ' || c[i] == '_'){
				continue;
			}
			if(c[i] < '0' || c[i] > '9'){
				if(c[i] < 'A' || c[i] > 'Z'){
						if(c[i] < 'a' || c[i] > 'z'){
							c[i] = '_';
						}
				}
			}
		}
		return c;
	}

	public void saveToPropertiesFile(File file) throws IOException{
		 Properties p = new Properties();
		 
		 
		 // Null values are left out. On loading, a missing format keeps the old value while a
		 // missing app name clears it.
		 if(this.supportExeFormat != null){
			 p.setProperty(PROP_SUPPORT_EXE, this.supportExeFormat);
		 }
		 p.setProperty(PROP_KEEP_OS, Boolean.toString(supportExeKeepOS));
		 p.setProperty(PROP_KEEP_TYPE, Boolean.toString(supportExeKeepType));
		 if(appName != null){
			 p.setProperty(PROP_APP_NAME, appName);
		 }
		
		 // Creates missing parent directories; the boolean result is not checked.
		 file.getParentFile().mkdirs();
		
		FileOutputStream fout = new FileOutputStream(file);
		 try{
			 p.store(fout,"SimpleHelp Branding Configuration");
		 }finally{
			 try{
				 // A failure to close is swallowed so it cannot hide an exception from store.
				 fout.close();
			 }catch(Throwable t){}
		 }
	 }
}
