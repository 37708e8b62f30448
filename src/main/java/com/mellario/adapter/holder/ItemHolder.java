package com.mellario.adapter.holder;

/**
 * 列表项持有者的基类
 * 
 */
public class ItemHolder
{

    /**
     * 列表项在适配器中的位置<br>
     */
    public int position;

    /**
     * 列表项对应的数据项
     */
    public Object item;

}
