// Stand-in for the host server's (WSM) transit flow bean: one row of the transit_multi_flow table.
package axs.wsm.beans;

public class TransitMultiFlowBean
{
	private int flowNum;
	private byte flowType;
	private boolean enable;

	public int getFlowNum() { return flowNum; }
	public void setFlowNum(int flowNum) { this.flowNum = flowNum; }
	public byte getFlowType() { return flowType; }
	public void setFlowType(byte flowType) { this.flowType = flowType; }
	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
}
