/*
 * Keeps the server's license state in static fields and decides whether this installation is
 * licensed. The license comes either from an encrypted license file bound to this machine's
 * hardware key or from a demo period. init sets up the hardware key and then runs check, which
 * records validity and the error text and logs the days left. When the file cannot be read, the
 * demo path limits the demo by a saved encrypted end time and by the age of the oldest unit row. A
 * license near its end triggers an online activation, which rewrites the file through
 * activateCompleted. All times here are epoch seconds unless stated.
 */
package com.beldelia.server.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class SRLicense
{
    /**
     * Per-operation permission flags read by opAllowed; an operation absent from the map counts as
     * not allowed.
     */
    public static ConcurrentHashMap<String,Boolean> allowed=new ConcurrentHashMap<>();
    /**
     * End of the license or demo in epoch seconds; it stays 0 until a check sets it, so
     * remaining() reports 0 before then.
     */
    private static long expiration=0L;
    public static byte plan=0;
    private static SRHardwareKey key=new SRHardwareKey();
    private static boolean valid=false;
    public static String error="";
    /**
     * isDemoExpired converts this to milliseconds, while startDemo adds it as seconds.
     */
    private static  final long demoSeconds=30*24*3600;  //30 days
    public static boolean demo=false;

    /**
     * The key is initialised before check so the hardware key comparison in _check sees it; the
     * return value is true whatever the check finds, and callers read valid() for the outcome.
     */
    public static boolean init(Manager manager)
    {
        key.init();
        check(manager);
        return true;
    }

    public static boolean opAllowed(String op) {
        return allowed.getOrDefault(op,false);
    }

    public static String hardwareKey()
    {
        return key.get();
    }
    public static boolean valid()
    {
        return valid;
    }
    /**
     * Copies the _check outcome into valid and error; on success the days left are whole days,
     * e.g. 950400 seconds remaining logs 11 days.
     */
    public static boolean check(Manager manager)
    {
        CallResult result=_check(manager);
        valid=!result.error;
        if(result.error)
        {
            error(result.message);
            error=result.message;
        }else
        {
            log("License is valid until "+expirationFormatted()+" Remaining "+remaining()/(24*3600)+" days");
            error="";
        }
        return valid;
    }
    /**
     * An unreadable beldelia.lic falls back to the demo path. Otherwise the decrypted content must
     * be JSON with non-null hardwarekey, expiration and plan, and the key must match this machine
     * before expiration and plan are stored.
     */
    private static CallResult _check(Manager manager)
    {
        CallResult result= Utils.readFile("beldelia.lic");
        if(result.error)
        {
            return demoCheck(manager);
        }
        String encrypted=result.message;
        String licenseData=new Crypto().decrypt("LICENSE_KEY_PLACEHOLDER".getBytes(),encrypted);
        try
        {
            JsonNode activation=new ObjectMapper().readTree(licenseData);
            if(activation==null || activation.isNull() || !activation.hasNonNull("hardwarekey") || !activation.hasNonNull("expiration") || !activation.hasNonNull("plan")) return CallResult.error("Cannot parse license activation code");
            String hwkey=activation.get("hardwarekey").asText();
            long expirationTime=activation.get("expiration").asLong();
            int planNum=activation.get("plan").asInt(0);
            if(!hwkey.equals(hardwareKey())) return CallResult.error("Incorrect license activation code");
            expiration=expirationTime;
            plan=(byte)planNum;
            long remaining=remaining();
            // Under 864000 seconds (10 days) left, an online activation is tried; remaining was
            // read before that call, so the expiry test below still judges the license as it was
            // read from the file.
            if(remaining<(240*3600)) activate();
            // remaining() never goes below 0, so this catches any end time at or before now.
            if(remaining<=0L) return CallResult.error("License expired:"+expiration);

            return CallResult.success();
        }catch (Exception ex)
        {
            // Only failures while parsing or reading the JSON land here; they are logged in full
            // and reported as an unparsable code.
            error(Utils.exception(ex));
            return CallResult.error("Cannot parse license activation code");
        }
    }
    /**
     * The demo counts as expired once the oldest units row was created more than 30 days ago, with
     * created compared as epoch milliseconds; a value of 0 or less never expires it.
     */
    private static boolean isDemoExpired(Manager manager)
    {
        final GenericTable result=manager.database.getData("select min(created) from units");
        final long demoMax=System.currentTimeMillis() - (demoSeconds*1000L);
        final long demoMin=result.getFirstLong();
        if(demoMin>0 && demoMin<demoMax) return true;
        return false;
    }
    /**
     * Puts expiration 1000 seconds in the past so remaining() reports 0 and the formatted date
     * shows a past time.
     */
    private static CallResult expired(String error)
    {
        valid=false;
        expiration=(System.currentTimeMillis()/1000L)-1000;
        return CallResult.error(error);
    }
    /**
     * Sets demo before anything else, so it stays true even when the demo is refused. An lcexp
     * setting that is empty or under 10 characters starts a new demo; otherwise the stored end
     * time is decrypted from it.
     */
    private static CallResult demoCheck(Manager manager)
    {
        demo=true;
        if(isDemoExpired(manager)) return expired("Demo License expired");
        final String demoCode=Settings.get("lcexp");
        if(demoCode.isEmpty() || demoCode.length()<10) return startDemo(manager);
        expiration=Utils.toLong(new Crypto().decrypt("DEMO_KEY_PLACEHOLDER".getBytes(),demoCode));
        final long currentTime=System.currentTimeMillis()/1000;
        final long period=expiration-currentTime;
        // Rejects an end already passed or more than 30 days ahead, e.g. a decrypted value 40 days
        // from now; valid is left for check to set from the result.
        if(period<0 || (period>(30L*24*3600))) return CallResult.error("Demo License Expired:"+expiration);
        valid=true;
        return CallResult.success();
    }
    /**
     * Starts a 30-day demo from now and saves its end time encrypted under lcexp, so later checks
     * read that value instead of starting again.
     */
    private static CallResult startDemo(Manager manager)
    {
        valid =true;
        expiration=(System.currentTimeMillis()/1000)+(demoSeconds);
        Settings.save("lcexp",new Crypto().encrpyt("DEMO_KEY_PLACEHOLDER".getBytes(),""+expiration));
        demo=true;
        return CallResult.success();
    }
    public static long expiration()
    {
        return expiration;
    }

    public static String expirationFormatted()
    {
        // SimpleDateFormat uses the JVM's default time zone, and expiration is turned into
        // milliseconds for Date.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy.MM.dd - HH:mm:ss");
        return dateFormat.format(new Date(expiration*1000));
    }

    public static long remaining()
    {
        long result=expiration-(System.currentTimeMillis()/1000);
        if(result<0) result=0;
        return result;
    }
    /**
     * Requests an activation code for this hardware key. The response must report success and
     * carry a code, which is decrypted with the license-file key. The decrypted code needs a
     * non-blank, matching hardwarekey and an expiration of at least 1 before activateCompleted
     * stores it.
     */
    public static CallResult activate()
    {
        String response= Utils.textFromURL(Data.apiURL+"?op=licenseactivate&hwkey="+hardwareKey());
        log("License Activation Response:"+response);
        JsonNode parent=Jackson.create(response);
        if(!Jackson.readBoolean(parent,"success"))
        {
            return CallResult.error("Error:"+Jackson.read(parent,"error"));
        }
        String encrypted=Jackson.read(parent,"code");
        String licenseData=new Crypto().decrypt("LICENSE_KEY_PLACEHOLDER".getBytes(),encrypted);
        try
        {
            JsonNode activation=Jackson.create(licenseData);
            if(activation==null) return CallResult.error("Cannot parse activation code");
            long exp=Jackson.readLong(activation,"expiration");
            String hardwareKey=Jackson.read(activation,"hardwarekey");
            int planNum=Jackson.readInt(activation,"plan");
            if(hardwareKey.isBlank() || exp<1L) return CallResult.error("Incorrect activation code");
            if(!hardwareKey.equals(hardwareKey())) return CallResult.error("Incorrect activation code");
            CallResult result=activateCompleted(exp,planNum,encrypted);
            if(result.error) return result;
        }catch (Exception ex)
        {
            error(Utils.stackTraceToString(ex));
            return CallResult.error("Cannot parse activation code");
        }
        return CallResult.success();
    }
    /**
     * Writes the encrypted code to beldelia.lic and only after a successful write updates the
     * in-memory state, leaving demo mode; on a write error the state is unchanged and the error is
     * returned.
     */
    public static CallResult activateCompleted(long exp,int planNum,String encryptedCode)
    {
        CallResult result=Utils.createFile(encryptedCode,"beldelia.lic");
        if(!result.error)
        {
            expiration=exp;
            plan=(byte)planNum;
            valid=true;
            demo=false;
            error="";
        }
        return result;
    }

    public static boolean log(String message)
    {
        SRFileLogger.log("BeldeLiaLicense",message);
        return true;
    }
    public static boolean error(String message)
    {
        // Writes to the same log name as log, prefixed with ERROR.
        SRFileLogger.log("BeldeLiaLicense","ERROR -- "+message);
        return true;
    }
}
