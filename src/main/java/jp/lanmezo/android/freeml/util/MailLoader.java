/*
 * Keeps a disk cache of mail details as files named by sequence number with an ".njson" suffix,
 * fetched in the background from the API. getOperationList builds a run of sequence numbers before
 * or after the current one, and loadPages queues those whose files are missing. loadPage pushes
 * them onto a stack-backed queue that a single worker thread drains in insertion order,
 * downloading each file. getMailDetail then polls the directory for the result. The queue list is
 * the lock shared by the caller side and the worker; the in-memory map records sequence numbers
 * already processed so they are not queued again.
 */
package jp.lanmezo.android.freeml.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import jp.lanmezo.android.freeml.api.FreemlAPIManager;
import jp.lanmezo.android.freeml.vo.MailLoaderOperation;

//オブジェクトの通し番号を指定し、その前後のオブジェクトをダウンロードしてファイルに保存/削除を行う。
public class MailLoader {

	/**
	 * Keys are sequence numbers the worker has finished; values are always null, so only
	 * containsKey is meaningful.
	 */
	private HashMap<Integer,String> cache=new HashMap<Integer,String>();
	MailDetailsQueue mailDetailsQueue=new MailDetailsQueue();
    private File cacheDir;
	private int maxSequenceNo;

    MailDetailsLoader mailDetailLoaderThread = new MailDetailsLoader();
    
    /**
     * Builds the cache path as the app cache dir, then subArea, then nJSONCacheFolder, creating
     * missing folders; maxSequenceNo_ caps forward ranges in getOperationList.
     */
    public MailLoader(Context context, String subArea, String nJSONCacheFolder, int maxSequenceNo_) {
    	mailDetailLoaderThread.setPriority(Thread.MAX_PRIORITY);
    	maxSequenceNo=maxSequenceNo_;
        //storage Cache directory
    	String Folder=context.getCacheDir().getAbsolutePath()+File.separator+subArea+File.separator+nJSONCacheFolder;
        cacheDir=new File(Folder);
        if(!cacheDir.exists())
        	cacheDir.mkdirs();
    }
    
    //loading mail detail
    public void loadPage(int imageType, int sequenceNo, ArrayList<MailLoaderOperation> operationList){
    	Log.d("MailLoader.loadPage", "mailDetailsQueue.mailDetailsToLoad.size() = "+ mailDetailsQueue.mailDetailsToLoad.size());
    
    	//from memory cache?
    	if(cache.containsKey(sequenceNo)){
    		Log.d("MailLoader.loadPage", "memory cache exist sequenceNo ="+sequenceNo);
        	return;
        }
    	Log.d("MailLoader.loadPage", "queueMailDetail sequenceNo ="+sequenceNo);
    	queueMailDetail(sequenceNo);
    }
    
	public void test(int offsetViewPage,int julyou){
	}
	
	// offsetViewPage 0:backward, otherwise:forward
	 public ArrayList<MailLoaderOperation> getOperationList(int offsetViewPage,int currentSequenceNo,int cache_max_size){
		ArrayList<MailLoaderOperation> operations=new ArrayList<MailLoaderOperation>();
		int r=0;
		//前ページ キャッシュ数分から引く
		if(offsetViewPage == 0){
			for(int i=0;i<cache_max_size;i++){
				r= currentSequenceNo -i;
				if(r<1){
					return operations;
				}else{
					MailLoaderOperation o=new MailLoaderOperation();
					o.setSequenceNo(r);
					operations.add(o);
				}
			}
		}else{
			//次ページ キャッシュ数分を足す
			for(int i=0;i<cache_max_size;i++){
				r=currentSequenceNo + i;
				if(r>maxSequenceNo){
					return operations;
				}else{
					MailLoaderOperation o=new MailLoaderOperation();
					o.setSequenceNo(r);
					operations.add(o);
				}
			}
		}
		return operations;
	}
	
    //ローカルDirectoryを捜索して、既存じゃないファイル分だけキューに積み込む
    //戻り値はキューに積み込んだ操作数
    public int loadPages(int imageType, int fromPosition, ArrayList<MailLoaderOperation> operations){
    	int count=0;
    	if(operations==null || operations.size() == 0)
    		return count;
    	
    	{
    		int ncounter=0;
	    	for(int i=0;i<operations.size();i++){
	    		MailLoaderOperation o=operations.get(i);
	    		int n=o.getSequenceNo();
	    		String _name=Integer.toString(n)+".njson";
	    		File tfile=new File(cacheDir,_name);
	    		if(tfile.exists()){
	    			ncounter++;
	    		}else{
	    			break;
	    		}
	    	}
	    	//カウンタとリスト数とが一致(ヒツヨウナキャッシュはサクセイズみ)
	    	if(ncounter == operations.size())
	    		return 0;
	    	
	    	// Five or more leading files already on disk is treated as enough, so nothing is
	    	// queued.
	    	if(ncounter >= 5)
	    		return 0;
	    	
	    	//Download Cache
	    	for(int i=(0+ncounter);i<operations.size();i++){
	    		MailLoaderOperation o=operations.get(i);
	    		int wrkSequenceNo=o.getSequenceNo();
	    		String _name=Integer.toString(wrkSequenceNo)+".njson";
	    		File tfile=new File(cacheDir,_name);
	    		if(!tfile.exists()){
	    			Log.d("MailLoader.loadPages", "before loadPage wrkSequenceNo ="+wrkSequenceNo);
	    			count++;
	    			loadPage(imageType,wrkSequenceNo,operations);
	    		}
	    	}
    	}
    	return count;
    }
    /**
     * Works through the operations in order and returns the text of the first file that appears,
     * or null if every wait runs out; a caller can block about ten seconds per listed number.
     */
    public String getMailDetail(int imageType,ArrayList<MailLoaderOperation> operations){
    	if(operations == null || (operations!=null && operations.size()==0))
    		return null;
    	
    	for(int i=0;i<operations.size();i++){
    		MailLoaderOperation o=operations.get(i);
    		String _n=Integer.toString(o.getSequenceNo())+".njson";
    		
    		// wait up to 10 seconds for the file to be downloaded
    		for(int j=0;j<10;j++){
				File f=new File(cacheDir,_n);
				if(f.exists()){
					String jsonText="";
					try{
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);  
						
						String str="";
						
						// Lines are joined without their line breaks, and a read error still
						// returns whatever text was read so far.
						for(; (str = br.readLine()) != null; jsonText += str);
						
						br.close();
						
					}catch(IOException e){
						e.printStackTrace();
					}
					return jsonText;
				}else{						
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
    	}
    	
    	return null;
    }
    public int getMailDetailsQueueCount(){
    	return mailDetailsQueue.mailDetailsToLoad.size();
    }
    
    private void queueMailDetail(int sequenceNo){
        MailDetailToLoad p = new MailDetailToLoad(sequenceNo);
        // Removing any earlier entry for the same number before pushing keeps each number queued
        // at most once and moves it to the end.
        synchronized(mailDetailsQueue.mailDetailsToLoad){
        	// Cleaned under the lock: the loader thread removes index 0 meanwhile.
        	mailDetailsQueue.Clean(sequenceNo);
        	mailDetailsQueue.mailDetailsToLoad.push(p);
        	mailDetailsQueue.mailDetailsToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(mailDetailLoaderThread.getState()==Thread.State.NEW){
        	mailDetailLoaderThread.start();
        }
    }
    
    private void downloadMailDetail(int sequenceNo) {
      //Download mail detail from the API
        String _name=Integer.toString(sequenceNo)+".njson";
    	File f = new File(cacheDir, _name);
    	// An existing file is not downloaded again, and a null API response writes nothing; errors
    	// are only printed, so the caller sees a missing file.
    	if (!f.exists()) {
    	try{
        	String origin=FreemlAPIManager.getTopicInfoJsonData(Integer.toString(sequenceNo));
        	if(origin!=null){
	        	byte[] bytes = origin.getBytes();
	        	// Written under another name and then renamed, so getMailDetail never finds a
	        	// half-written file.
	        	File tmp = new File(cacheDir, _name + ".tmp");
	        	FileOutputStream fos=new FileOutputStream(tmp);
	        	fos.write(bytes, 0, bytes.length);
	        	fos.close();
	        	tmp.renameTo(f);
        	}
    	}catch (Exception ex){
	    	ex.printStackTrace();
	    }
       	}
    }
    //Task for the queue
    private class MailDetailToLoad{
        public int sequenceNo;
        public MailDetailToLoad(int sequenceNo_){
        	sequenceNo = sequenceNo_;
        }
    }
    
    
    class MailDetailsQueue{
        private Stack<MailDetailToLoad> mailDetailsToLoad=new Stack<MailDetailToLoad>();
        //removes all queued entries for this sequence number
        public void Clean(int sequenceNo){
            for(int j=0 ;j<mailDetailsToLoad.size();){
                if(mailDetailsToLoad.get(j).sequenceNo==sequenceNo)
                	mailDetailsToLoad.remove(j);
                else ++j;
            }
        }
        /**
         * Stack.push appends at the end, so removing index 0 takes the oldest request first.
         */
        public MailDetailToLoad popFirst(){
        	MailDetailToLoad result=null;
        	if(mailDetailsToLoad.size()>0){
        		result=mailDetailsToLoad.get(0);
        		mailDetailsToLoad.remove(0);
        	}
        	return result;
        }
    }
    class MailDetailsLoader extends Thread {
        public void run() {
            try {
                while(true){
                    //thread waits until there are mail details in the 
                    //queue to be retrieved
                    // The size is checked under the lock, so a push and notify cannot fall
                    // between the check and the wait.
                    synchronized(mailDetailsQueue.mailDetailsToLoad){
                        if(mailDetailsQueue.mailDetailsToLoad.size()==0)
                            mailDetailsQueue.mailDetailsToLoad.wait();
                    }
                    // The size is checked again because the wait can end without a push, such as
                    // after notifyAll with nothing new.
                    if(mailDetailsQueue.mailDetailsToLoad.size()!=0){
                    	MailDetailToLoad mailDetailToLoad;
                        synchronized(mailDetailsQueue.mailDetailsToLoad){
                        	mailDetailToLoad=mailDetailsQueue.popFirst();
                        }
                        
                        downloadMailDetail(mailDetailToLoad.sequenceNo);
                        // Recorded after the download attempt whether or not it succeeded, so
                        // loadPage skips this number from now on.
                        cache.put(mailDetailToLoad.sequenceNo, null);
                    }
                    // An interrupt during wait ends the loop through InterruptedException; this
                    // check catches one that arrives while a download is running.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            	//allow thread to exit
            }
        }
    }
    
    public void stopThread(){
    	mailDetailLoaderThread.interrupt();
    }
    
    //subfunction
	public void clearCache(){
		//deletes all item in MemoryCache
		cache.clear();
		if(cacheDir.isDirectory()){
			File file[]=cacheDir.listFiles();
			for(File f:file){
				f.delete();
			}
		}
	}	
	
	
}
