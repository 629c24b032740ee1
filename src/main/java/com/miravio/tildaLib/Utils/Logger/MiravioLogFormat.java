/*
 * Formats each LogRecord as one timestamped line with thread ids, source class, method and the
 * line number taken from parameter 0, followed by one tab-indented line for each further
 * parameter.
 */
package com.miravio.tildaLib.Utils.Logger;

import android.text.format.Time;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class MiravioLogFormat extends Formatter {

	@Override
    public String format(LogRecord logRecord) {
        // Millisecond remainder, e.g. 1234567 gives 567 and 1000007 gives 7, printed as 007.
        Long milis = logRecord.getMillis()-(logRecord.getMillis()/1000)*1000;
        Time t= new Time();
        t.set(logRecord.getMillis());
        Thread currThread=Thread.currentThread();
        String msg=t.format("%D %T.")+String.format("%03d",milis) +" ("+currThread.getId() +"/"+ currThread.getName()+"/"+logRecord.getThreadID()+") "+logRecord.getSourceClassName()+":"+logRecord.getSourceMethodName()+"("+
        		logRecord.getParameters()[0]+") "+logRecord.getMessage()+"\r\n";
        for(int i=1;i<logRecord.getParameters().length;i++){
        	msg+= "	" +"	" +"	" +"	" +"	" +logRecord.getParameters()[i]+"\r\n";
        	
        }
        return msg;
    }
}
