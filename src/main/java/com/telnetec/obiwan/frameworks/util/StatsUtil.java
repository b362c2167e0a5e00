/*
 * Fills receive and transmit statistics objects with a snapshot of device network state. Both
 * public methods run the same two steps on a new object: first the route fields, then a new
 * AndroidStat filled from PhoneUtil's telephony and Wi-Fi readers.
 */
package com.telnetec.obiwan.frameworks.util;

import android.content.Context;

import com.telnetec.obiwan.core.AndroidStat;
import com.telnetec.obiwan.core.PttStat;
import com.telnetec.obiwan.core.RxStat;
import com.telnetec.obiwan.core.TxStat;

public class StatsUtil
{
	static public RxStat getRxStat(Context ctx)
	{
		RxStat pttRxStat = new RxStat();
		setPttTraceRouteStats(pttRxStat, ctx);
		setPttAndroidStats(pttRxStat, ctx);
		return pttRxStat;
	}
	
	static public TxStat getTxStat(Context ctx)
	{
		TxStat pttTxStat = new TxStat(); 
		setPttTraceRouteStats(pttTxStat, ctx);
		setPttAndroidStats(pttTxStat, ctx);
		return pttTxStat;
	}

	static private void setPttTraceRouteStats(final PttStat stat, Context ctx)
	{
		// Connection gets the radio technology name such as "LTE", while radio type gets "wifi",
		// "wwan" or null from the active transport.
		stat.setConnection(PhoneUtil.getNetworkType(ctx));
		stat.setCarrier(PhoneUtil.getCarrierName(ctx));
		stat.setRadioType(PhoneUtil.getCurrentConnection(ctx));
	}

	static private void setPttAndroidStats(final PttStat stat, Context ctx)
	{
		AndroidStat pttAndroidStat = getAndroidStats(ctx);
		stat.setAndroidStat(pttAndroidStat);
	}
	
	/**
	 * Builds a new AndroidStat on each call, so the receive and transmit stats never share one.
	 * Each setter reads one value from PhoneUtil at call time, so the fields may come from
	 * slightly different moments.
	 */
	static private AndroidStat getAndroidStats(Context ctx)
	{
		AndroidStat pttAndroidStat = new AndroidStat();
		
		pttAndroidStat.setCallState(PhoneUtil.getCallState(ctx));
		pttAndroidStat.setDataActivity(PhoneUtil.getDataActivity(ctx));
		pttAndroidStat.setDataState(PhoneUtil.getDataState(ctx));
		pttAndroidStat.setNetworkType(PhoneUtil.getNetworkType(ctx));	
		pttAndroidStat.setPhoneType(PhoneUtil.getPhoneType(ctx));
		pttAndroidStat.setNetworkCountryISO(PhoneUtil.getNetworkCountryISO(ctx));
		pttAndroidStat.setNetworkOperator(PhoneUtil.getNetworkOperator(ctx));
		pttAndroidStat.setNetworkOperatorName(PhoneUtil.getNetworkOperatorName(ctx));
		pttAndroidStat.setSimCountryISO(PhoneUtil.getSimCountryISO(ctx));
		pttAndroidStat.setSimOperator(PhoneUtil.getSimOperator(ctx));
		pttAndroidStat.setSimOperatorName(PhoneUtil.getSimOperatorName(ctx));
		pttAndroidStat.setSimState(PhoneUtil.getSimState(ctx));
		pttAndroidStat.setNetworkRoaming(PhoneUtil.getNetworkRoaming(ctx));	
        // Assumes the Wi-Fi service and its connection info are available, since
        // getWifiSignalStrength does not check them for null.
        pttAndroidStat.setSignalStrengthWifi(PhoneUtil.getWifiSignalStrength(ctx));

		return pttAndroidStat;     
	}	
}
