package com.miravio.tildaLib.Utils.Logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.miravio.tildaLib.Utils.ZipManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Static front for java.util.logging that writes to a rotating file. Set the work path and file
 * name before the first log call, because the handler is opened once, on first use.
 */
public class ELogger
{
    private static ELogger s_ELogger = null;

    // Log name
    private static String  m_LoggerName = null;
    private static String  m_LogFilePath = null;
    private static String  m_LogFileName = null;

    private static volatile boolean m_LogIsEnabled = false;

    // Lock guarding the lazy creation of s_ELogger
    private static final Object syncObject = new Object();

    private java.util.logging.Logger logger = null;
    private FileHandler handler = null;
    private Formatter formater=null;
    
    // Renames the given log file to "<name>.old" once it grows beyond 10,000,000 bytes
    public static void RenameEngineLogFileIfTooBig(String filename )
    {
        try {
            File f = new File( m_LogFilePath + "/" + filename);
            
            if( f.exists() == true )
            {
                // 1000*10000 = 10,000,000 bytes, the same per-file limit Initialize gives the
                // FileHandler.
                if( f.length() > (1000*10000) )
                {
                    Log.i( "ELogger", "Rename to " + filename + ".old" );
                    File f2 = new File( m_LogFilePath + "/" + filename + ".old");

                    f.renameTo(f2);
                }
            }
        }
        catch( Throwable e )
        {
            Log.e( "ELogger", "RenameEngineLogFileIfTooBig Failed ", e);
        }
    }

    /**
     * The instance is built and initialized under the lock, so concurrent first calls share one
     * handler. It is kept only once Initialize returns, so a failed one is built anew next time.
     */
    private static ELogger GetELogger()
    {
        synchronized( syncObject )
        {
            if( s_ELogger == null )
            {
                ELogger eLogger = new ELogger();
                eLogger.Initialize();
                s_ELogger = eLogger;
            }

            return s_ELogger;
        }
    }

    private void Initialize()
    {
        try
        {
            logger = java.util.logging.Logger.getLogger( m_LoggerName );

            // Create an appending file handler
			Log.i("ELogger","path="+ m_LogFilePath + "/" + m_LogFileName);
			// Limit 10,000,000 bytes per file, 5 files, append. With a count above 1 and no %g in
			// the pattern, FileHandler appends a generation number to the name. It also keeps a
			// ".lck" lock file beside the logs.
			handler = new FileHandler( m_LogFilePath + "/" + m_LogFileName , 10000000 , 5 , true );
            // Add to the desired logger
            formater=new MiravioLogFormat();
            handler.setFormatter(formater);

            logger.addHandler( handler );        
        }
        catch (IOException e)
        {
            Log.e( "ELogger", "Initialize Failed ", e);
        }
    }
    
    /**
     * Returns false when the zip could not be written or is unreadable. Otherwise it starts a send
     * intent with the zip attached. It works whether or not logging is enabled.
     */
    public static boolean emailLog(final Context ctx) {
		boolean fileOk=true;
		//zip files in work path
		File logZip=new File(m_LogFilePath,m_LogFileName+".zip");
		// The old zip is removed first so a stale archive is not mistaken for a fresh one.
		if(logZip.exists()){
			logZip.delete();
		}
		fileOk=ZipManager.zip(m_LogFilePath,new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					// Matches any name containing ".log", so rotated generations are included, but
					// the handler's ".lck" lock files are skipped.
					return (fileName.contains(".log") && !fileName.contains(".lck"));
				}
		},logZip.getAbsolutePath());
		if(fileOk && logZip.exists() && logZip.canRead()){
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL,
			           new String[]{"support@logs.example"});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log file");
			i.putExtra(android.content.Intent.EXTRA_TEXT   , "log file attached");
			Uri u=Uri.fromFile(logZip);
			i.putExtra(android.content.Intent.EXTRA_STREAM,u);
			ctx.startActivity(i);	
		}
		else{
			fileOk=false;
		}
		return fileOk;
	}

    public static void SetLoggerName( String loggerName )
    {
        m_LoggerName = loggerName;
    }
    public static void  SetWorkPath( String workPath)
    {
        m_LogFilePath=workPath;
    }
    public static void  SetWorkFileName( String workFileName)
    {
        m_LogFileName=workFileName;
    }
    

    public static void SetEnable( boolean bEnable )
    {
        try
        {
            // Both flags move together: Logger decides whether to call ELogger, and ELogger
            // decides whether to write.
            Logger.LogsEnabled = bEnable;
            m_LogIsEnabled = bEnable;
            
            synchronized( syncObject )
            {
                if(s_ELogger!=null && bEnable==false){
                    //remove handler and drop s_ELogger so a new handler is created on the next log
                    s_ELogger.logger.removeHandler( s_ELogger.handler );
                    if( s_ELogger.handler != null )
                    {
                        s_ELogger.handler.close();
                    }
                    s_ELogger = null;
                }
            }
        }
        catch( Throwable e )
        {
        }
    }
    
    static void log(String logMsg)
    {
    	// Until a work path is set, records are dropped without error.
    	if( m_LogIsEnabled == false || m_LogFilePath==null)
    	{
    		return;
    	}
    	try
    	{
	        // Provide the class name and method name explicitly
	        Throwable t= new Throwable();    			
	        t.fillInStackTrace();
	        LogRecord lr=new LogRecord ( Level.INFO, logMsg );        
                // Frame 0 is this method and frame 1 its direct caller. When called through
                // Logger, that caller is the Logger method.
                lr.setSourceClassName(t.getStackTrace()[1].getClassName());
                lr.setSourceMethodName(t.getStackTrace()[1].getMethodName());
                // Parameter 0 always holds the line number, because MiravioLogFormat reads it
                // unconditionally.
                String[] params={""+ t.getStackTrace()[1].getLineNumber()};
                lr.setParameters(params);
                
                GetELogger().logger.log( lr );
    		
    	}
    	catch(Throwable th){
            
        }
    }

    static void log(String logMsg,int stackDepth)
    {
    	if( m_LogIsEnabled == false || m_LogFilePath==null)
    	{
    		return;
    	}
    	try
    	{
	        // Provide the class name and method name explicitly
            Throwable t= new Throwable();
	        t.fillInStackTrace();
	        LogRecord lr=new LogRecord ( Level.INFO, logMsg );
                lr.setSourceClassName(t.getStackTrace()[1].getClassName());
                lr.setSourceMethodName(t.getStackTrace()[1].getMethodName());
                int actualStackDepth=stackDepth;
                // Only frames 2 and beyond are extra. For example, 6 frames with stackDepth 10
                // clamps to 4, giving 5 parameters. A depth of 0 logs like log(String).
                if((t.getStackTrace().length-2)<stackDepth){//do not log depth that is not reachable
                	actualStackDepth=t.getStackTrace().length-2;
                }
                String[] params=new String[actualStackDepth+1];

                params[0]=""+ t.getStackTrace()[1].getLineNumber();
            // Frame i goes into params[i-1] as "class:method(line)".
            for(int i=2;i<actualStackDepth+2;i++){
            	 params[i-1]=t.getStackTrace()[i].getClassName()+":"+t.getStackTrace()[i].getMethodName()+"("+t.getStackTrace()[i].getLineNumber()+")";
            }

                lr.setParameters(params);

                GetELogger().logger.log( lr );

        }
        catch(Throwable th){

        }
    }

}
