/*
 * Registers this package's binding classes with JAXB and wraps single values as named XML
 * elements. The first group of methods takes no arguments and returns a new, empty instance of one
 * mapped class. The second group takes a String, Integer, Long, Boolean or complex value and wraps
 * it in a JAXBElement carrying a fixed element name in no namespace. A JAXBContext built for this
 * package reads the @XmlRegistry class and its @XmlElementDecl methods to learn which top-level
 * element names map to which Java types. The class holds no per-instance state, so one method's
 * result depends only on its argument and the static QName constants.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _NoFilter_QNAME = new QName("", "NoFilter");
    private final static QName _IDSegment_QNAME = new QName("", "IDSegment");
    private final static QName _ViewerType_QNAME = new QName("", "ViewerType");
    private final static QName _CalculatorMetricType_QNAME = new QName("", "CalculatorMetricType");
    private final static QName _CautionAlertPeriod_QNAME = new QName("", "CautionAlertPeriod");
    private final static QName _ViewerShowsLiveData_QNAME = new QName("", "ViewerShowsLiveData");
    /**
     * The constants are static and final, and QName is immutable. One instance per name is
     * therefore shared by every call to the matching create method, instead of a new QName being
     * allocated for each element.
     */
    private final static QName _DangerTargetValue_QNAME = new QName("", "DangerTargetValue");
    private final static QName _SMTPRecipient_QNAME = new QName("", "SMTPRecipient");
    private final static QName _ProcessSpecifierRegExp_QNAME = new QName("", "ProcessSpecifierRegExp");
    private final static QName _DomainName_QNAME = new QName("", "DomainName");
    private final static QName _AlertCombineOperator_QNAME = new QName("", "AlertCombineOperator");
    private final static QName _HostSegment_QNAME = new QName("", "HostSegment");
    private final static QName _StartCookie_QNAME = new QName("", "StartCookie");
    private final static QName _ActionName_QNAME = new QName("", "ActionName");
    private final static QName _SMTPSender_QNAME = new QName("", "SMTPSender");
    private final static QName _HistoryShowsOnlyLive_QNAME = new QName("", "HistoryShowsOnlyLive");
    private final static QName _DangerMinNumPerPeriod_QNAME = new QName("", "DangerMinNumPerPeriod");
    /**
     * Dashboard and SmartReportTemplate are the only two names in this list whose create methods
     * take a complex binding type. Every other name wraps a boxed scalar or a String.
     */
    private final static QName _Dashboard_QNAME = new QName("", "Dashboard");
    private final static QName _Type_QNAME = new QName("", "Type");
    private final static QName _AlertCompareOperator_QNAME = new QName("", "AlertCompareOperator");
    private final static QName _CautionMinNumPerPeriod_QNAME = new QName("", "CautionMinNumPerPeriod");
    private final static QName _MetricLevelNotification_QNAME = new QName("", "MetricLevelNotification");
    private final static QName _CautionActionDelay_QNAME = new QName("", "CautionActionDelay");
    private final static QName _SendShortText_QNAME = new QName("", "SendShortText");
    private final static QName _DangerActionDelay_QNAME = new QName("", "DangerActionDelay");
    private final static QName _ProcessSegment_QNAME = new QName("", "ProcessSegment");
    private final static QName _MetricSpecifierRegExp_QNAME = new QName("", "MetricSpecifierRegExp");
    private final static QName _MetricName_QNAME = new QName("", "MetricName");
    private final static QName _CautionTargetMaxValue_QNAME = new QName("", "CautionTargetMaxValue");
    private final static QName _DomainSpecifierRegExp_QNAME = new QName("", "DomainSpecifierRegExp");
    private final static QName _CautionTargetMinValue_QNAME = new QName("", "CautionTargetMinValue");
    private final static QName _EndCookie_QNAME = new QName("", "EndCookie");
    private final static QName _DatabaseRecordType_QNAME = new QName("", "DatabaseRecordType");
    private final static QName _ManagementModuleName_QNAME = new QName("", "ManagementModuleName");
    /**
     * The order of these constants has no effect. Each one is read only by the single create
     * method that names it, so adding a declaration means adding a constant here and a matching
     * annotated method below.
     */
    private final static QName _PeriodInSeconds_QNAME = new QName("", "PeriodInSeconds");
    private final static QName _StartTime_QNAME = new QName("", "StartTime");
    private final static QName _SMTPHost_QNAME = new QName("", "SMTPHost");
    private final static QName _CautionTargetValue_QNAME = new QName("", "CautionTargetValue");
    private final static QName _StartInMinutes_QNAME = new QName("", "StartInMinutes");
    private final static QName _PathSpecifierRegExp_QNAME = new QName("", "PathSpecifierRegExp");
    private final static QName _ConstructName_QNAME = new QName("", "ConstructName");
    private final static QName _SmartReportTemplate_QNAME = new QName("", "SmartReportTemplate");
    private final static QName _Resource_QNAME = new QName("", "Resource");
    private final static QName _DangerTargetMaxValue_QNAME = new QName("", "DangerTargetMaxValue");
    private final static QName _DangerTargetMinValue_QNAME = new QName("", "DangerTargetMinValue");
    private final static QName _AlertTriggerMode_QNAME = new QName("", "AlertTriggerMode");
    private final static QName _DataStashID_QNAME = new QName("", "DataStashID");
    private final static QName _LabelsVisible_QNAME = new QName("", "LabelsVisible");
    private final static QName _TristateViewerType_QNAME = new QName("", "TristateViewerType");
    private final static QName _Name_QNAME = new QName("", "Name");
    private final static QName _MetricNameSpecifier_QNAME = new QName("", "MetricNameSpecifier");
    private final static QName _DangerAlertPeriod_QNAME = new QName("", "DangerAlertPeriod");
    private final static QName _EndTime_QNAME = new QName("", "EndTime");
    private final static QName _CalculatorOperator_QNAME = new QName("", "CalculatorOperator");

    /**
     * Each method in this group returns a brand new object on every call, with no caching or
     * pooling. Two calls give two distinct instances, so filling in one never changes another.
     */
    public ImageDataGroup createImageDataGroup() {
        return new ImageDataGroup();
    }

    public BTIDType createBTIDType() {
        return new BTIDType();
    }

    public UnmonitoredComponentGroupDataGroup createUnmonitoredComponentGroupDataGroup() {
        return new UnmonitoredComponentGroupDataGroup();
    }

    public FrontendHealthType createFrontendHealthType() {
        return new FrontendHealthType();
    }

    public TopNFilterType createTopNFilterType() {
        return new TopNFilterType();
    }

    public DomainSpecifierType createDomainSpecifierType() {
        return new DomainSpecifierType();
    }

    public FrequencyType createFrequencyType() {
        return new FrequencyType();
    }

    public SnmpCollectionDataGroup createSnmpCollectionDataGroup() {
        return new SnmpCollectionDataGroup();
    }

    public ConcreteClassDataType createConcreteClassDataType() {
        return new ConcreteClassDataType();
    }

    public AlertType createAlertType() {
        return new AlertType();
    }

    public HistoricalQueryRangeType createHistoricalQueryRangeType() {
        return new HistoricalQueryRangeType();
    }

    public DisplayBoxType createDisplayBoxType() {
        return new DisplayBoxType();
    }

    public LinkType createLinkType() {
        return new LinkType();
    }

    public SummaryAlertIDType createSummaryAlertIDType() {
        return new SummaryAlertIDType();
    }

    public TimestampType createTimestampType() {
        return new TimestampType();
    }

    public EmailData createEmailData() {
        return new EmailData();
    }

    /**
     * The expression constructs the nested class without an enclosing SmartReportTemplateType
     * instance, which Java allows only for a static nested class. Defaults can therefore be built
     * and filled on its own before it is attached to a template.
     */
    public SmartReportTemplateType.Defaults createSmartReportTemplateTypeDefaults() {
        return new SmartReportTemplateType.Defaults();
    }

    public SocketGroupByFEType createSocketGroupByFEType() {
        return new SocketGroupByFEType();
    }

    public BSIDType createBSIDType() {
        return new BSIDType();
    }

    public AlertDataGroup createAlertDataGroup() {
        return new AlertDataGroup();
    }

    public CautionTargetRangeType createCautionTargetRangeType() {
        return new CautionTargetRangeType();
    }

    public ManagementModule createManagementModule() {
        return new ManagementModule();
    }

    public MapEntityMetricGroupingDataGroup createMapEntityMetricGroupingDataGroup() {
        return new MapEntityMetricGroupingDataGroup();
    }

    public FrontendIDType createFrontendIDType() {
        return new FrontendIDType();
    }

    public MetricGroupingDataGroup createMetricGroupingDataGroup() {
        return new MetricGroupingDataGroup();
    }

    public CounterTypeType createCounterTypeType() {
        return new CounterTypeType();
    }

    public SocketCallByFEType createSocketCallByFEType() {
        return new SocketCallByFEType();
    }

    public RbcContent createRbcContent() {
        return new RbcContent();
    }

    public AnyAgentType createAnyAgentType() {
        return new AnyAgentType();
    }

    public ProcessSpecifierListType createProcessSpecifierListType() {
        return new ProcessSpecifierListType();
    }

    public ParameterList createParameterList() {
        return new ParameterList();
    }

    public WebURLType createWebURLType() {
        return new WebURLType();
    }

    public WidgetPropertyType createWidgetPropertyType() {
        return new WidgetPropertyType();
    }

    public RtcContent createRtcContent() {
        return new RtcContent();
    }

    /**
     * As with the other nested creators here, Attr is built with no outer AttributesType object.
     * The new Attr is not linked to any AttributesType until the caller adds it to one.
     */
    public AttributesType.Attr createAttributesTypeAttr() {
        return new AttributesType.Attr();
    }

    public CollatingTypeType createCollatingTypeType() {
        return new CollatingTypeType();
    }

    public FullMetricSpecifierType createFullMetricSpecifierType() {
        return new FullMetricSpecifierType();
    }

    public MetricSpecifierType createMetricSpecifierType() {
        return new MetricSpecifierType();
    }

    public CautionActionListType createCautionActionListType() {
        return new CautionActionListType();
    }

    public DirRule createDirRule() {
        return new DirRule();
    }

    public RubyContent createRubyContent() {
        return new RubyContent();
    }

    public ReportDataGroup createReportDataGroup() {
        return new ReportDataGroup();
    }

    public CalculatorType createCalculatorType() {
        return new CalculatorType();
    }

    public TranslateRule createTranslateRule() {
        return new TranslateRule();
    }

    public ActionType createActionType() {
        return new ActionType();
    }

    public ReportElementType createReportElementType() {
        return new ReportElementType();
    }

    public LinkListType createLinkListType() {
        return new LinkListType();
    }

    public FrontendType createFrontendType() {
        return new FrontendType();
    }

    /**
     * BooleanType, like IntegerType, TextType and the other unqualified types in this group,
     * resolves to a class in this package because nothing is imported under that name. It is a
     * different type from java.lang.Boolean, Integer or String, which the element wrappers further
     * down use.
     */
    public BooleanType createBooleanType() {
        return new BooleanType();
    }

    public UnmonitoredComponentGroupType createUnmonitoredComponentGroupType() {
        return new UnmonitoredComponentGroupType();
    }

    public Parameter createParameter() {
        return new Parameter();
    }

    public ScaleType createScaleType() {
        return new ScaleType();
    }

    public ReportTemplateIDType createReportTemplateIDType() {
        return new ReportTemplateIDType();
    }

    public MetricType createMetricType() {
        return new MetricType();
    }

    public IntervalCounterType createIntervalCounterType() {
        return new IntervalCounterType();
    }

    public FullMetricSpecifierEntryType createFullMetricSpecifierEntryType() {
        return new FullMetricSpecifierEntryType();
    }

    public FluctuatingCounter createFluctuatingCounter() {
        return new FluctuatingCounter();
    }

    public RateType createRateType() {
        return new RateType();
    }

    public TermRule createTermRule() {
        return new TermRule();
    }

    public ImageType createImageType() {
        return new ImageType();
    }

    public AlertIDType createAlertIDType() {
        return new AlertIDType();
    }

    public FrontendHealthIDType createFrontendHealthIDType() {
        return new FrontendHealthIDType();
    }

    public MetricTypeType createMetricTypeType() {
        return new MetricTypeType();
    }

    public ActionIDListType createActionIDListType() {
        return new ActionIDListType();
    }

    public Rbc createRbc() {
        return new Rbc();
    }

    public RubyRule createRubyRule() {
        return new RubyRule();
    }

    public CEIDType createCEIDType() {
        return new CEIDType();
    }

    public TriageMapSummaryAlertType createTriageMapSummaryAlertType() {
        return new TriageMapSummaryAlertType();
    }

    public TriageMapContributingAlertType createTriageMapContributingAlertType() {
        return new TriageMapContributingAlertType();
    }

    public ActionDataGroup createActionDataGroup() {
        return new ActionDataGroup();
    }

    public DurationType createDurationType() {
        return new DurationType();
    }

    public PortFilterType createPortFilterType() {
        return new PortFilterType();
    }

    public DataProviderType createDataProviderType() {
        return new DataProviderType();
    }

    public IntegerType createIntegerType() {
        return new IntegerType();
    }

    public Rtc createRtc() {
        return new Rtc();
    }

    public FullPathSpecifier createFullPathSpecifier() {
        return new FullPathSpecifier();
    }

    public SystemLogType createSystemLogType() {
        return new SystemLogType();
    }

    public MetricGroupingIDType createMetricGroupingIDType() {
        return new MetricGroupingIDType();
    }

    public TriageMapContributingAlertIDType createTriageMapContributingAlertIDType() {
        return new TriageMapContributingAlertIDType();
    }

    public LocInfoRule createLocInfoRule() {
        return new LocInfoRule();
    }

    public WidgetType createWidgetType() {
        return new WidgetType();
    }

    public Span createSpan() {
        return new Span();
    }

    public TriageMapAlertIDType createTriageMapAlertIDType() {
        return new TriageMapAlertIDType();
    }

    public ActionIDType createActionIDType() {
        return new ActionIDType();
    }

    public RulesContent createRulesContent() {
        return new RulesContent();
    }

    public SocketCallByFEIDType createSocketCallByFEIDType() {
        return new SocketCallByFEIDType();
    }

    public SummaryAlertType createSummaryAlertType() {
        return new SummaryAlertType();
    }

    public DangerTargetRangeType createDangerTargetRangeType() {
        return new DangerTargetRangeType();
    }

    public PathSpecifierType createPathSpecifierType() {
        return new PathSpecifierType();
    }

    /**
     * DataGroups is likewise a static nested class of ManagementModule. The returned object stands
     * alone until the caller places it in a ManagementModule.
     */
    public ManagementModule.DataGroups createManagementModuleDataGroups() {
        return new ManagementModule.DataGroups();
    }

    public LangRule createLangRule() {
        return new LangRule();
    }

    public SaturationType createSaturationType() {
        return new SaturationType();
    }

    public TriageMapAlertType createTriageMapAlertType() {
        return new TriageMapAlertType();
    }

    public IncludeListType createIncludeListType() {
        return new IncludeListType();
    }

    public BTCType createBTCType() {
        return new BTCType();
    }

    public TriageMapAlertDataGroup createTriageMapAlertDataGroup() {
        return new TriageMapAlertDataGroup();
    }

    public BackendCallGroupByFEType createBackendCallGroupByFEType() {
        return new BackendCallGroupByFEType();
    }

    public ImageIDType createImageIDType() {
        return new ImageIDType();
    }

    public BackendCallByFEIDType createBackendCallByFEIDType() {
        return new BackendCallByFEIDType();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public ProcessSpecifierType createProcessSpecifierType() {
        return new ProcessSpecifierType();
    }

    public PathType createPathType() {
        return new PathType();
    }

    public BaseTriageMapEntityAlertType createBaseTriageMapEntityAlertType() {
        return new BaseTriageMapEntityAlertType();
    }

    public LocInfoRuleContent createLocInfoRuleContent() {
        return new LocInfoRuleContent();
    }

    public SpanContent createSpanContent() {
        return new SpanContent();
    }

    public CEType createCEType() {
        return new CEType();
    }

    public PortRangeType createPortRangeType() {
        return new PortRangeType();
    }

    public AttributesType createAttributesType() {
        return new AttributesType();
    }

    public MapEntityMetricGroupingIDType createMapEntityMetricGroupingIDType() {
        return new MapEntityMetricGroupingIDType();
    }

    public Rules createRules() {
        return new Rules();
    }

    public ColorType createColorType() {
        return new ColorType();
    }

    public TranslatableTextType createTranslatableTextType() {
        return new TranslatableTextType();
    }

    public FullMetricType createFullMetricType() {
        return new FullMetricType();
    }

    public AlertListType createAlertListType() {
        return new AlertListType();
    }

    public MonotonicallyIncreasingCounter createMonotonicallyIncreasingCounter() {
        return new MonotonicallyIncreasingCounter();
    }

    public FullPath createFullPath() {
        return new FullPath();
    }

    public PercentageType createPercentageType() {
        return new PercentageType();
    }

    public SnmpCollectionType createSnmpCollectionType() {
        return new SnmpCollectionType();
    }

    public Rb createRb() {
        return new Rb();
    }

    public DashboardIDType createDashboardIDType() {
        return new DashboardIDType();
    }

    public DangerActionListType createDangerActionListType() {
        return new DangerActionListType();
    }

    public EntityDataGroup createEntityDataGroup() {
        return new EntityDataGroup();
    }

    public BackendCallByFEType createBackendCallByFEType() {
        return new BackendCallByFEType();
    }

    public MetricGroupingType createMetricGroupingType() {
        return new MetricGroupingType();
    }

    public CornerPointType createCornerPointType() {
        return new CornerPointType();
    }

    public UnderlyingIntegerMetricTypeType createUnderlyingIntegerMetricTypeType() {
        return new UnderlyingIntegerMetricTypeType();
    }

    public DashboardType createDashboardType() {
        return new DashboardType();
    }

    public BTCIDType createBTCIDType() {
        return new BTCIDType();
    }

    public CalculatorDataGroup createCalculatorDataGroup() {
        return new CalculatorDataGroup();
    }

    public LocInfo createLocInfo() {
        return new LocInfo();
    }

    public BaseAlertIDType createBaseAlertIDType() {
        return new BaseAlertIDType();
    }

    public HostnameListType createHostnameListType() {
        return new HostnameListType();
    }

    public BaseTriageMapAlertIDType createBaseTriageMapAlertIDType() {
        return new BaseTriageMapAlertIDType();
    }

    public ProcessType createProcessType() {
        return new ProcessType();
    }

    public BSType createBSType() {
        return new BSType();
    }

    /**
     * DashboardID is a static nested class of LinkType, not the same type as DashboardIDType
     * created elsewhere in this group. The two are separate classes, so an instance of one cannot
     * be passed where the other is expected.
     */
    public LinkType.DashboardID createLinkTypeDashboardID() {
        return new LinkType.DashboardID();
    }

    public Rp createRp() {
        return new Rp();
    }

    public BaseMetricGroupingIDType createBaseMetricGroupingIDType() {
        return new BaseMetricGroupingIDType();
    }

    public TriageMapSummaryAlertIDType createTriageMapSummaryAlertIDType() {
        return new TriageMapSummaryAlertIDType();
    }

    public MapEntityMetricGroupingType createMapEntityMetricGroupingType() {
        return new MapEntityMetricGroupingType();
    }

    public IndividualEventsTypeType createIndividualEventsTypeType() {
        return new IndividualEventsTypeType();
    }

    public OriginPointType createOriginPointType() {
        return new OriginPointType();
    }

    public ExcludeListType createExcludeListType() {
        return new ExcludeListType();
    }

    public Rt createRt() {
        return new Rt();
    }

    public CalculatorIDType createCalculatorIDType() {
        return new CalculatorIDType();
    }

    public DashboardDataGroup createDashboardDataGroup() {
        return new DashboardDataGroup();
    }

    public WithinTextRule createWithinTextRule() {
        return new WithinTextRule();
    }

    public BackendCallGroupByFEIDype createBackendCallGroupByFEIDype() {
        return new BackendCallGroupByFEIDype();
    }

    public SmartReportTemplateType createSmartReportTemplateType() {
        return new SmartReportTemplateType();
    }

    public SocketGroupByFEIDType createSocketGroupByFEIDType() {
        return new SocketGroupByFEIDType();
    }

    public UnderlyingLongMetricTypeType createUnderlyingLongMetricTypeType() {
        return new UnderlyingLongMetricTypeType();
    }

    public Ns createNs() {
        return new Ns();
    }

    public HostFilterType createHostFilterType() {
        return new HostFilterType();
    }

    public Ruby createRuby() {
        return new Ruby();
    }

    public UnderlyingStringMetricTypeType createUnderlyingStringMetricTypeType() {
        return new UnderlyingStringMetricTypeType();
    }

    public BTType createBTType() {
        return new BTType();
    }

    @XmlElementDecl(namespace = "", name = "NoFilter")
    public JAXBElement<String> createNoFilter(String value) {
        // The JAXBElement arguments are the element name, the declared type, the scope and the
        // value. A null scope is replaced inside JAXBElement by JAXBElement.GlobalScope.class, so
        // isGlobalScope() returns true, matching the annotation's default global scope. For
        // example, createNoFilter("x") returns an element whose getName().getLocalPart() is
        // "NoFilter" and whose getDeclaredType() is String.class.
        return new JAXBElement<String>(_NoFilter_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "IDSegment")
    public JAXBElement<String> createIDSegment(String value) {
        // A null argument is accepted. The resulting JAXBElement has a null getValue() and isNil()
        // returns true, so callers that read the value back must handle null.
        return new JAXBElement<String>(_IDSegment_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ViewerType")
    public JAXBElement<String> createViewerType(String value) {
        // The declared type is String, so the text is stored exactly as given, with no check
        // against any fixed set of viewer names.
        return new JAXBElement<String>(_ViewerType_QNAME, String.class, null, value);
    }

    /**
     * Integer-typed elements take a boxed int. A literal such as 3 autoboxes at the call site, and
     * the value is written as its decimal text. This wrapper leaves the meaning of the number to
     * whoever reads the element.
     */
    @XmlElementDecl(namespace = "", name = "CalculatorMetricType")
    public JAXBElement<Integer> createCalculatorMetricType(Integer value) {
        return new JAXBElement<Integer>(_CalculatorMetricType_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionAlertPeriod")
    public JAXBElement<Integer> createCautionAlertPeriod(Integer value) {
        // The period is kept as a plain Integer. Negative or zero values are not rejected here,
        // because the wrapper only attaches the element name.
        return new JAXBElement<Integer>(_CautionAlertPeriod_QNAME, Integer.class, null, value);
    }

    /**
     * Although the name reads like a flag, the declared type is String, not Boolean. The wrapper
     * therefore passes any text through unchanged, and it is not limited to true or false.
     */
    @XmlElementDecl(namespace = "", name = "ViewerShowsLiveData")
    public JAXBElement<String> createViewerShowsLiveData(String value) {
        return new JAXBElement<String>(_ViewerShowsLiveData_QNAME, String.class, null, value);
    }

    /**
     * Long-typed elements need a long argument. An int literal such as 5 does not box to Long and
     * fails to compile, so callers write 5L. A value such as 3000000000L, above Integer.MAX_VALUE
     * of 2147483647, fits here but would not fit the Integer-typed elements.
     */
    @XmlElementDecl(namespace = "", name = "DangerTargetValue")
    public JAXBElement<Long> createDangerTargetValue(Long value) {
        return new JAXBElement<Long>(_DangerTargetValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SMTPRecipient")
    public JAXBElement<String> createSMTPRecipient(String value) {
        // Recipient, sender and host are three independent String elements. The factory does not
        // check that any of them is a well-formed address or host name.
        return new JAXBElement<String>(_SMTPRecipient_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ProcessSpecifierRegExp")
    public JAXBElement<String> createProcessSpecifierRegExp(String value) {
        // The pattern is stored as text and never compiled here. A malformed expression is only
        // discovered by whatever code later compiles or applies it.
        return new JAXBElement<String>(_ProcessSpecifierRegExp_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DomainName")
    public JAXBElement<String> createDomainName(String value) {
        return new JAXBElement<String>(_DomainName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AlertCombineOperator")
    public JAXBElement<Integer> createAlertCombineOperator(Integer value) {
        // AlertCombineOperator and AlertCompareOperator are both carried as Integer codes. The
        // wrapper records the number only and assigns it no meaning.
        return new JAXBElement<Integer>(_AlertCombineOperator_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "HostSegment")
    public JAXBElement<String> createHostSegment(String value) {
        return new JAXBElement<String>(_HostSegment_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StartCookie")
    public JAXBElement<Integer> createStartCookie(Integer value) {
        // StartCookie and EndCookie are wrapped separately, so the factory imposes no relation
        // between the two values.
        return new JAXBElement<Integer>(_StartCookie_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ActionName")
    public JAXBElement<String> createActionName(String value) {
        return new JAXBElement<String>(_ActionName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SMTPSender")
    public JAXBElement<String> createSMTPSender(String value) {
        return new JAXBElement<String>(_SMTPSender_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "HistoryShowsOnlyLive")
    public JAXBElement<String> createHistoryShowsOnlyLive(String value) {
        return new JAXBElement<String>(_HistoryShowsOnlyLive_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DangerMinNumPerPeriod")
    public JAXBElement<Integer> createDangerMinNumPerPeriod(Integer value) {
        // The Danger and Caution minimum counts are separate Integer elements. Nothing here ties
        // one to the other or requires either to be positive.
        return new JAXBElement<Integer>(_DangerMinNumPerPeriod_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Dashboard")
    public JAXBElement<DashboardType> createDashboard(DashboardType value) {
        // Here the declared type is the complex DashboardType rather than a boxed scalar. The
        // element therefore carries the whole object graph passed in, and JAXB marshals its fields
        // according to DashboardType's own mapping inside a Dashboard element.
        return new JAXBElement<DashboardType>(_Dashboard_QNAME, DashboardType.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Type")
    public JAXBElement<String> createType(String value) {
        // The local name is simply "Type" with no namespace. Any top-level element of that exact
        // name unmarshals through this declaration as a JAXBElement<String>.
        return new JAXBElement<String>(_Type_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AlertCompareOperator")
    public JAXBElement<Integer> createAlertCompareOperator(Integer value) {
        return new JAXBElement<Integer>(_AlertCompareOperator_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionMinNumPerPeriod")
    public JAXBElement<Integer> createCautionMinNumPerPeriod(Integer value) {
        return new JAXBElement<Integer>(_CautionMinNumPerPeriod_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "MetricLevelNotification")
    public JAXBElement<Boolean> createMetricLevelNotification(Boolean value) {
        // Boolean-typed elements take Boolean.TRUE, Boolean.FALSE or null. A primitive true
        // autoboxes, and the value marshals as the text true or false. Null leaves isNil() true,
        // as for the other wrappers.
        return new JAXBElement<Boolean>(_MetricLevelNotification_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionActionDelay")
    public JAXBElement<Integer> createCautionActionDelay(Integer value) {
        // CautionActionDelay and DangerActionDelay are independent Integer elements. The factory
        // does not compare them or enforce any order between the caution and danger settings.
        return new JAXBElement<Integer>(_CautionActionDelay_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SendShortText")
    public JAXBElement<Boolean> createSendShortText(Boolean value) {
        return new JAXBElement<Boolean>(_SendShortText_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DangerActionDelay")
    public JAXBElement<Integer> createDangerActionDelay(Integer value) {
        return new JAXBElement<Integer>(_DangerActionDelay_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ProcessSegment")
    public JAXBElement<String> createProcessSegment(String value) {
        return new JAXBElement<String>(_ProcessSegment_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "MetricSpecifierRegExp")
    public JAXBElement<String> createMetricSpecifierRegExp(String value) {
        // MetricSpecifierRegExp, DomainSpecifierRegExp, ProcessSpecifierRegExp and
        // PathSpecifierRegExp are all plain String elements. Each is wrapped the same way, and no
        // pattern syntax is checked at this point.
        return new JAXBElement<String>(_MetricSpecifierRegExp_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "MetricName")
    public JAXBElement<String> createMetricName(String value) {
        return new JAXBElement<String>(_MetricName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionTargetMaxValue")
    public JAXBElement<Long> createCautionTargetMaxValue(Long value) {
        // The caution range bounds use Long. A maximum of 10L and a minimum of 20L are wrapped
        // without complaint, because each bound becomes its own element with no comparison.
        return new JAXBElement<Long>(_CautionTargetMaxValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DomainSpecifierRegExp")
    public JAXBElement<String> createDomainSpecifierRegExp(String value) {
        return new JAXBElement<String>(_DomainSpecifierRegExp_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionTargetMinValue")
    public JAXBElement<Long> createCautionTargetMinValue(Long value) {
        return new JAXBElement<Long>(_CautionTargetMinValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "EndCookie")
    public JAXBElement<Integer> createEndCookie(Integer value) {
        return new JAXBElement<Integer>(_EndCookie_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DatabaseRecordType")
    public JAXBElement<String> createDatabaseRecordType(String value) {
        // DatabaseRecordType is wrapped as free text with the String declared type, so no
        // enumeration restricts it here.
        return new JAXBElement<String>(_DatabaseRecordType_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ManagementModuleName")
    public JAXBElement<String> createManagementModuleName(String value) {
        return new JAXBElement<String>(_ManagementModuleName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "PeriodInSeconds")
    public JAXBElement<Integer> createPeriodInSeconds(Integer value) {
        // PeriodInSeconds is an Integer. With a maximum of 2147483647, it can hold a period of
        // about 68 years in seconds before an Integer would overflow.
        return new JAXBElement<Integer>(_PeriodInSeconds_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StartTime")
    public JAXBElement<Long> createStartTime(Long value) {
        // StartTime and EndTime are both Long and are created independently. The factory does not
        // require the start to come before the end, and a pair such as 100L and 50L wraps without
        // error.
        return new JAXBElement<Long>(_StartTime_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SMTPHost")
    public JAXBElement<String> createSMTPHost(String value) {
        return new JAXBElement<String>(_SMTPHost_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CautionTargetValue")
    public JAXBElement<Long> createCautionTargetValue(Long value) {
        return new JAXBElement<Long>(_CautionTargetValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "StartInMinutes")
    public JAXBElement<String> createStartInMinutes(String value) {
        // StartInMinutes is declared as String even though its name suggests a count. The text is
        // passed through as given, and any parsing into a number happens elsewhere.
        return new JAXBElement<String>(_StartInMinutes_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "PathSpecifierRegExp")
    public JAXBElement<String> createPathSpecifierRegExp(String value) {
        return new JAXBElement<String>(_PathSpecifierRegExp_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ConstructName")
    public JAXBElement<String> createConstructName(String value) {
        return new JAXBElement<String>(_ConstructName_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "SmartReportTemplate")
    public JAXBElement<SmartReportTemplateType> createSmartReportTemplate(SmartReportTemplateType value) {
        // Like Dashboard, this element wraps a complex type, so its declared type is
        // SmartReportTemplateType.class. The value's own JAXB mapping determines the element's
        // children.
        return new JAXBElement<SmartReportTemplateType>(_SmartReportTemplate_QNAME, SmartReportTemplateType.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Resource")
    public JAXBElement<String> createResource(String value) {
        return new JAXBElement<String>(_Resource_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DangerTargetMaxValue")
    public JAXBElement<Long> createDangerTargetMaxValue(Long value) {
        // The danger range uses the same Long-typed pair as the caution range. Each bound is
        // wrapped alone, so keeping min at or below max is left to the caller.
        return new JAXBElement<Long>(_DangerTargetMaxValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DangerTargetMinValue")
    public JAXBElement<Long> createDangerTargetMinValue(Long value) {
        return new JAXBElement<Long>(_DangerTargetMinValue_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AlertTriggerMode")
    public JAXBElement<Integer> createAlertTriggerMode(Integer value) {
        // AlertTriggerMode is an Integer code that this wrapper stores without interpreting it.
        return new JAXBElement<Integer>(_AlertTriggerMode_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DataStashID")
    public JAXBElement<String> createDataStashID(String value) {
        // DataStashID is kept as a String, so identifiers with leading zeros or letters survive
        // unchanged, which a numeric type would not guarantee.
        return new JAXBElement<String>(_DataStashID_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "LabelsVisible")
    public JAXBElement<String> createLabelsVisible(String value) {
        // LabelsVisible, like ViewerShowsLiveData and HistoryShowsOnlyLive, is a String rather
        // than a Boolean. Whatever text the caller supplies is written out as is.
        return new JAXBElement<String>(_LabelsVisible_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "TristateViewerType")
    public JAXBElement<String> createTristateViewerType(String value) {
        return new JAXBElement<String>(_TristateViewerType_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Name")
    public JAXBElement<String> createName(String value) {
        // createName("cpu") returns a JAXBElement whose name has local part "Name", an empty
        // namespace URI, a declared type of String.class and a value of "cpu". A marshaller writes
        // it as a Name element with the text cpu.
        return new JAXBElement<String>(_Name_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "MetricNameSpecifier")
    public JAXBElement<String> createMetricNameSpecifier(String value) {
        return new JAXBElement<String>(_MetricNameSpecifier_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "DangerAlertPeriod")
    public JAXBElement<Integer> createDangerAlertPeriod(Integer value) {
        // DangerAlertPeriod mirrors CautionAlertPeriod as a separate Integer element. Neither is
        // derived from the other.
        return new JAXBElement<Integer>(_DangerAlertPeriod_QNAME, Integer.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "EndTime")
    public JAXBElement<Long> createEndTime(Long value) {
        // EndTime shares the Long declared type with StartTime, so both marshal as decimal text
        // and accept the full long range.
        return new JAXBElement<Long>(_EndTime_QNAME, Long.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "CalculatorOperator")
    public JAXBElement<Integer> createCalculatorOperator(Integer value) {
        // CalculatorOperator is an Integer code, wrapped in the same way as CalculatorMetricType.
        // This is the last declaration, and each of the 54 QName constants above is used by
        // exactly one create method in this group.
        return new JAXBElement<Integer>(_CalculatorOperator_QNAME, Integer.class, null, value);
    }

}
