/*
 * Holds the data for one waybill print request as a plain mutable bean: shipment numbers, product
 * and payment codes, cargo details, money amounts, sender and recipient contact data, and label
 * images and routing strings. Callers fill it through the setters and read it back through the
 * matching getters. No method computes, checks or converts anything, so each getter returns
 * exactly what its setter last stored. Nothing ties related fields together, so keeping values
 * such as piece counts and child numbers consistent is up to the code that fills the object. No
 * constructor is declared, so an instance starts with null strings and zero ints.
 */
package com.sf.openapi.waybill.print.dto;

/**
 * Every field is private and reached only through a get/set pair named in the JavaBeans pattern,
 * so renaming a property means renaming both methods together, or bean-based tools will stop
 * pairing them.
 */
public class WaybillPrintDto
{
    /**
     * 运单号-打印打码的面单类型时需要
     */
    private String mailNo;
    /**
     * 快件类型
     */
    private int expressType;
    /**
     * 付款方式
     */
    private int payMethod;
    /**
     * 签回单号
     */
    private String returnTrackingNo;
    /**
     * 顺丰月结卡号
     */
    private String monthAccount;
    /**
     * 代收货款月结卡号
     */
    private String codMonthAccount;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 收件人邮编
     */
    private String zipCode;
    /**
     * 目的地代码
     */
    private String destCode;
    /**
     * 付款区域代码
     */
    private String payArea;
    /** 增值服务 **/
    private String addedService;
    /**
     * Kept apart from addedService just above: each has its own accessors and neither setter
     * touches the other, so a value written to one is not visible through the other.
     */
    private String addService ;
    /** 子单号**/
    private String childMailNo;
    
    /** 子母件 序号**/
    private String mailNoStr;
    /**
     * Paired with mailNoStr above; both are free-form strings, and nothing here parses them or
     * checks them against childMailNo, piece or childNum.
     */
    private String childMailNoStr;
    
    /** 子母件 件数 **/
    private int    piece ;
    /** 子单数量 **/
    private int childNum;
    
    /**
     * 物品名称
     */
    private String cargo;
    /**
     * 商品编码
     */
    private String sku;
    /**
     * 物品数量
     */
    private String cargoCount;
    /**
     * 物品单位
     */
    private String cargoUnit;
    /**
     * 备注
     */
    private String remark;
    /**
     * 保价金额，单位 为元
     */
    private String insureValue;
    
    /**
     * 保价费
     */
    private String insureFee;
    
    /**
     * 代收货款金额
     */
    private String codValue;
    /**
     * 寄件人公司名称
     */
    private String deliverCompany;
    
    /**
     * 寄件人姓名
     */
    private String deliverName;
    /**
     * 寄件人手机
     */
    private String deliverMobile;
    /**
     * 寄件人固定电话
     */
    private String deliverTel;
    /**
     * 寄件人所在省
     */
    private String deliverProvince;
    /**
     * 寄件人所在城市
     */
    private String deliverCity;
    /**
     * 寄件人所在区县
     */
    private String deliverCounty;
    /**
     * 寄件人详细地址
     */
    private String deliverAddress;
    /**
     * 寄件人发货ID
     */
    private String deliverShipperCode;
    /**
     * logo图标
     */
    private String logo;
    /**
     * 服务热线logo
     */
    private String sftelLogo;
    /**
     * 顶部logo
     */
    private String topLogo;
    /**
     * 顶部服务热线logo
     */
    private String topsftelLogo;
    /**
     * 自定义logo
     */
    private String custLogo;
    
    /**
     * 费用合计
     */
    private String totalFee;
    /**
     * Stored and returned as given; no code in this class reads or interprets it.
     */
    private String electric;
    
    /**
     * 二维码
     */
    private String QRCode;
    
    /**
     * This flag and the one below are held as strings, not booleans, so any value the caller sets,
     * including null, passes through unchanged.
     */
    private String abFlag;
    private String xbFlag;
    /** 产品代码 **/
    private String proCode;
    /**
     * This routing label and the team, coding and transfer strings below are pass-through values
     * with no format enforced here.
     */
    private String destRouteLabel;
    
    private String destTeamCode;
    private String codingMapping;
    private String codingMappingOut;
    private String sourceTransferCode;
    /** 打印图标 **/
    private String printIcon;
    
    /**
     * 收件人公司名称
     */
    private String consignerCompany;
    
    /**
     * 收件人姓名
     */
    private String consignerName;
    /**
     * 收件人手机
     */
    private String consignerMobile;
    /**
     * 收件人固定电话
     */
    private String consignerTel;
    /**
     * 收件人所在省
     */
    private String consignerProvince;
    /**
     * 收件人所在城市
     */
    private String consignerCity;
    /**
     * 收件人所在区县
     */
    private String consignerCounty;
    /**
     * 收件人详细地址
     */
    private String consignerAddress;
    /**
     * 收件人发货ID
     */
    private String consignerShipperCode;
    
    
	/**
	 * Returns the stored child number as set, or null until setChildMailNo is called.
	 */
	public String getChildMailNo() {
		return childMailNo;
	}
	public String getMailNoStr() {
		return mailNoStr;
	}
	public String getChildMailNoStr() {
		return childMailNoStr;
	}
	/**
	 * Defaults to 0 when never set, because an int field cannot be null, so a caller cannot tell
	 * an unset count from an explicit 0.
	 */
	public int getPiece() {
		return piece;
	}
	public int getChildNum() {
		return childNum;
	}
	public void setChildMailNo(String childMailNo) {
		this.childMailNo = childMailNo;
	}
	public void setMailNoStr(String mailNoStr) {
		this.mailNoStr = mailNoStr;
	}
	public void setChildMailNoStr(String childMailNoStr) {
		this.childMailNoStr = childMailNoStr;
	}
	public void setPiece(int piece) {
		this.piece = piece;
	}
	/**
	 * Stores the count as given, without comparing it with piece or with what childMailNo holds;
	 * negative values are accepted as well.
	 */
	public void setChildNum(int childNum) {
		this.childNum = childNum;
	}
	/**
	 * The field note says this is needed for bar-coded label types, but the getter itself returns
	 * null if it was never set.
	 */
	public String getMailNo() {
        return mailNo;
    }
    /**
     * Returns the int code as stored, or 0 if it was never set; the meaning of each code is
     * defined outside this class.
     */
    public int getExpressType() {
        return expressType;
    }
    public int getPayMethod() {
        return payMethod;
    }
    public String getReturnTrackingNo() {
        return returnTrackingNo;
    }
    public String getMonthAccount() {
        return monthAccount;
    }
    public String getOrderNo() {
        return orderNo;
    }
    public String getZipCode() {
        return zipCode;
    }
    public String getDestCode() {
        return destCode;
    }
    public String getPayArea() {
        return payArea;
    }
    public String getDeliverCompany() {
        return deliverCompany;
    }
    public String getDeliverName() {
        return deliverName;
    }
    public String getDeliverMobile() {
        return deliverMobile;
    }
    public String getDeliverTel() {
        return deliverTel;
    }
    public String getDeliverProvince() {
        return deliverProvince;
    }
    public String getDeliverCity() {
        return deliverCity;
    }
    public String getDeliverCounty() {
        return deliverCounty;
    }
    public String getDeliverAddress() {
        return deliverAddress;
    }
    public String getDeliverShipperCode() {
        return deliverShipperCode;
    }
    public String getConsignerCompany() {
        return consignerCompany;
    }
    public String getConsignerName() {
        return consignerName;
    }
    public String getConsignerMobile() {
        return consignerMobile;
    }
    public String getConsignerTel() {
        return consignerTel;
    }
    public String getConsignerProvince() {
        return consignerProvince;
    }
    public String getConsignerCity() {
        return consignerCity;
    }
    public String getConsignerCounty() {
        return consignerCounty;
    }
    public String getConsignerAddress() {
        return consignerAddress;
    }
    public String getConsignerShipperCode() {
        return consignerShipperCode;
    }
    public void setMailNo(String mailNo) {
        this.mailNo = mailNo;
    }
    public void setExpressType(int expressType) {
        this.expressType = expressType;
    }
    /**
     * Any int is accepted, with no range check.
     */
    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }
    public void setReturnTrackingNo(String returnTrackingNo) {
        this.returnTrackingNo = returnTrackingNo;
    }
    public void setMonthAccount(String monthAccount) {
        this.monthAccount = monthAccount;
    }
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
    public void setDestCode(String destCode) {
        this.destCode = destCode;
    }
    public void setPayArea(String payArea) {
        this.payArea = payArea;
    }
    public void setDeliverCompany(String deliverCompany) {
        this.deliverCompany = deliverCompany;
    }
    public void setDeliverName(String deliverName) {
        this.deliverName = deliverName;
    }
    /**
     * Sender phone numbers are strings, so leading zeros and formatting characters survive;
     * neither mobile nor tel is validated, and both may be left null.
     */
    public void setDeliverMobile(String deliverMobile) {
        this.deliverMobile = deliverMobile;
    }
    public void setDeliverTel(String deliverTel) {
        this.deliverTel = deliverTel;
    }
    public void setDeliverProvince(String deliverProvince) {
        this.deliverProvince = deliverProvince;
    }
    public void setDeliverCity(String deliverCity) {
        this.deliverCity = deliverCity;
    }
    public void setDeliverCounty(String deliverCounty) {
        this.deliverCounty = deliverCounty;
    }
    public void setDeliverAddress(String deliverAddress) {
        this.deliverAddress = deliverAddress;
    }
    public void setDeliverShipperCode(String deliverShipperCode) {
        this.deliverShipperCode = deliverShipperCode;
    }
    public void setConsignerCompany(String consignerCompany) {
        this.consignerCompany = consignerCompany;
    }
    public void setConsignerName(String consignerName) {
        this.consignerName = consignerName;
    }
    /**
     * Recipient fields are set one by one, and nothing checks that a mobile or tel number is
     * present or well formed.
     */
    public void setConsignerMobile(String consignerMobile) {
        this.consignerMobile = consignerMobile;
    }
    public void setConsignerTel(String consignerTel) {
        this.consignerTel = consignerTel;
    }
    public void setConsignerProvince(String consignerProvince) {
        this.consignerProvince = consignerProvince;
    }
    public void setConsignerCity(String consignerCity) {
        this.consignerCity = consignerCity;
    }
    public void setConsignerCounty(String consignerCounty) {
        this.consignerCounty = consignerCounty;
    }
    public void setConsignerAddress(String consignerAddress) {
        this.consignerAddress = consignerAddress;
    }
    public void setConsignerShipperCode(String consignerShipperCode) {
        this.consignerShipperCode = consignerShipperCode;
    }
    public String getCargo() {
        return cargo;
    }
    public String getSku() {
        return sku;
    }
    /**
     * The quantity is held as a string, so a value like "2.5" or a non-numeric string is kept
     * exactly as given; any arithmetic must parse it first.
     */
    public String getCargoCount() {
        return cargoCount;
    }
    public String getCargoUnit() {
        return cargoUnit;
    }
    public void setCargo(String cargo) {
        this.cargo = cargo;
    }
    public void setSku(String sku) {
        this.sku = sku;
    }
    public void setCargoCount(String cargoCount) {
        this.cargoCount = cargoCount;
    }
    public void setCargoUnit(String cargoUnit) {
        this.cargoUnit = cargoUnit;
    }
    public String getElectric() {
        return electric;
    }
    public void setElectric(String electric) {
        this.electric = electric;
    }
    public String getAddedService() {
        return addedService;
    }
    public void setAddedService(String addedService) {
        this.addedService = addedService;
    }
    /**
     * The amount in yuan is kept as a string, so "100" and "100.00" stay distinct and are never
     * rounded here.
     */
    public String getInsureValue() {
        return insureValue;
    }
    /**
     * Held as text like the insured value, and not related to codMonthAccount by this class.
     */
    public String getCodValue() {
        return codValue;
    }
    public void setInsureValue(String insureValue) {
        this.insureValue = insureValue;
    }
    public void setCodValue(String codValue) {
        this.codValue = codValue;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLogo() {
        return logo;
    }
    public void setLogo(String logo) {
        this.logo = logo;
    }
    public String getSftelLogo() {
        return sftelLogo;
    }
    public void setSftelLogo(String sftelLogo) {
        this.sftelLogo = sftelLogo;
    }

    /**
     * Kept separate from monthAccount: setting one leaves the other unchanged.
     */
    public String getCodMonthAccount() {
        return codMonthAccount;
    }
    public void setCodMonthAccount(String codMonthAccount) {
        this.codMonthAccount = codMonthAccount;
    }
    public String getTopLogo() {
        return topLogo;
    }
    public void setTopLogo(String topLogo) {
        this.topLogo = topLogo;
    }
    public String getTopsftelLogo() {
        return topsftelLogo;
    }
    public void setTopsftelLogo(String topsftelLogo) {
        this.topsftelLogo = topsftelLogo;
    }
    
    /**
     * Returned as stored. It is not summed from insureFee or any other amount here, so a caller
     * that changes a fee must set the total again itself.
     */
    public String getTotalFee() {
        return totalFee;
    }
    
    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }
    
    /**
     * The field name starts with two capitals, so the JavaBeans decapitalize rule keeps the
     * property name as QRCode rather than qRCode, which matters to any tool that looks properties
     * up by name.
     */
    public String getQRCode() {
        return QRCode;
    }
    
    /**
     * The parameter name differs from the field only by case, so the plain assignment writes the
     * field without needing this.
     */
    public void setQRCode(String qRCode) {
        QRCode = qRCode;
    }
    public String getAbFlag() {
        return abFlag;
    }
    public void setAbFlag(String abFlag) {
        this.abFlag = abFlag;
    }
    public String getXbFlag() {
        return xbFlag;
    }
    public void setXbFlag(String xbFlag) {
        this.xbFlag = xbFlag;
    }
    public String getProCode() {
        return proCode;
    }
    public void setProCode(String proCode) {
        this.proCode = proCode;
    }
    public String getDestRouteLabel() {
        return destRouteLabel;
    }
    public void setDestRouteLabel(String destRouteLabel) {
        this.destRouteLabel = destRouteLabel;
    }
    public String getDestTeamCode() {
        return destTeamCode;
    }
    public void setDestTeamCode(String destTeamCode) {
        this.destTeamCode = destTeamCode;
    }
    public String getCodingMapping() {
        return codingMapping;
    }
    public void setCodingMapping(String codingMapping) {
        this.codingMapping = codingMapping;
    }
    public String getCodingMappingOut() {
        return codingMappingOut;
    }
    public void setCodingMappingOut(String codingMappingOut) {
        this.codingMappingOut = codingMappingOut;
    }
    public String getSourceTransferCode() {
        return sourceTransferCode;
    }
    public void setSourceTransferCode(String sourceTransferCode) {
        this.sourceTransferCode = sourceTransferCode;
    }
    public String getPrintIcon() {
        return printIcon;
    }
    public void setPrintIcon(String printIcon) {
        this.printIcon = printIcon;
    }
    public String getInsureFee() {
        return insureFee;
    }
    /**
     * Independent of insureValue: nothing in this class derives the fee from the insured amount.
     */
    public void setInsureFee(String insureFee) {
        this.insureFee = insureFee;
    }
    public String getCustLogo() {
        return custLogo;
    }
    public void setCustLogo(String custLogo) {
        this.custLogo = custLogo;
    }
    /**
     * Reads only addService, so a value set through setAddedService is not returned here.
     */
    public String getAddService() {
        return addService;
    }
    /**
     * Writes only addService and leaves addedService as it was.
     */
    public void setAddService(String addService) {
        this.addService = addService;
    }
}
