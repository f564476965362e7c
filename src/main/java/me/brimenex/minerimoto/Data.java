package me.brimenex.minerimoto;

import java.util.ArrayList;

public class Data {

	// Array lists to store TPS RAM and CPU history
	public static ArrayList<Float> tpsHis = new ArrayList<Float>();
	public static ArrayList<Float> ramHis = new ArrayList<Float>();
	public static ArrayList<Float> cpuHis = new ArrayList<Float>();



}
