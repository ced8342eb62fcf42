/*
 * Contract for emergency classes that ClientAdapter creates by name.
 */
package cn.gov.sollalio.dataexchange.adapter;

/**
 * 数据交换接口, 由应急包类实现
 * 
 */

public interface IDataExchange {
  public String execute(AdapterInput input);
}
