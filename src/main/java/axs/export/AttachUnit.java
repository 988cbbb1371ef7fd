/*
 * Serializable record of one attachment: its name, insertion date string and send count. Getters
 * return "" in place of null strings, and the count starts at the constructor value and grows by
 * one per incrementaSend.
 */
package axs.export;

import java.io.Serializable;

class AttachUnit implements Serializable {

    public AttachUnit(String attachName, String attachDate, int attachSend) {
	_attachName = attachName;
	_attachDate = attachDate;
	_attachSend = attachSend;
    }

    public String getName() {
	return(null!=_attachName) ? _attachName : "";
    }

    public void setName(String str) {
	_attachName = str;
    }

    public String getDate() {
	return (null != _attachDate) ? _attachDate : "" ;
    }

    public int getSend() {
	return _attachSend;
    }

    public void setSend(int nSend) {
	_attachSend = nSend;
    }

    public void incrementaSend() {
	++ _attachSend;
    }

    private String _attachName = null;
    private String _attachDate = null;
    private int _attachSend = 0;
}
