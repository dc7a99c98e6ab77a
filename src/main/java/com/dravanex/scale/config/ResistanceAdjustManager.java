/*
 * Process-wide holder, created lazily by its nested holder class, for one optional
 * ResistanceAdjust. ScaleBleService reads it on each measurement, so setting or clearing it (null)
 * affects later readings.
 */
package com.dravanex.scale.config;

public class ResistanceAdjustManager {


    private ResistanceAdjustManager(){}

    private ResistanceAdjust resistanceAdapter;

    public static ResistanceAdjustManager getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * 设置阻抗调整方法
     */
    public void setResistanceAdapter(ResistanceAdjust adapter){

        this.resistanceAdapter = adapter;
    }

    /**
     * 获取
     */
    public ResistanceAdjust getAdjustAdapter(){

        return resistanceAdapter;
    }



    private static class SingletonHolder{

        private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
    }
}
