package e.country;

import app.payment.AppSettings;
import app.payment.ExtraEntry;
import core.PaymentForm;

import providers.countries.CountryInfo;

import ui.ChoiceItem;
import ui.ChoiceList;
import ui.Widget;

import app.util.XmlUtil;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CountrySelectForm extends PaymentForm {
    private final Vector countries;
    private ChoiceList countryList;

    public CountrySelectForm() {
        countries = new Vector(8);

        ChoiceItem.note("");
    }

    protected final void addField(ExtraEntry entry) {
        if ("country".equals(entry.name)) {
            countries.addElement(new CountryInfo("", 27, true));
            countries.addElement(new CountryInfo("", 30, true));
            countries.addElement(new CountryInfo("", 95, true));
            countries.addElement(new CountryInfo("", 572, true));
            countries.addElement(new CountryInfo("", 481, true));
            countries.addElement(new CountryInfo("", 227, true));
            countries.addElement(new CountryInfo("", 1507, true));
            countries.addElement(new CountryInfo("", 133, true));
            countries.addElement(new CountryInfo("", 1313, false));
            countries.addElement(new CountryInfo("", 811, false));
            countries.addElement(new CountryInfo("", 840, false));
            countries.addElement(new CountryInfo("", 8240, false));
            countries.addElement(new CountryInfo("", 8241, false));
            countries.addElement(new CountryInfo("", 8267, false));
            countries.addElement(new CountryInfo("", 2521, false));
            countries.addElement(new CountryInfo("", 289880, false));
            countries.addElement(new CountryInfo("", 1469, false));

            final Vector choices = new Vector(countries.size());
            Widget selectedChoice = null;

            for (int i = 0; i < countries.size(); i++) {
                CountryInfo countryInfo = (CountryInfo)countries.elementAt(i);
                final ChoiceItem choice;
                (choice = ChoiceItem.create(countryInfo.getName(), (Image)null)).data = countryInfo;
                choices.addElement(choice);
                if (!AppSettings.isEmpty(entry.value) && Integer.parseInt(entry.value) == countryInfo.getCode()) {
                    selectedChoice = choice;
                }
            }

            view.addText(XmlUtil.format(""));
            countryList = new ChoiceList("", choices);
            (countryList).setListener(this);
            view.append(countryList);
            if (selectedChoice == null) {
                selectedChoice = (Widget) choices.elementAt(0);
            }

            countryList.setSelected(selectedChoice);
        } else if ("control_code".equals(entry.name)) {
            entry.hidden = true;
        } else {
            super.addField(entry);
        }
    }

    public final void onCommand(Widget source, short comm) {
        if (comm == 1 && source == countryList) {
            payment.getParams().find("country").value = String.valueOf(((CountryInfo)countryList.getSelected().data).getCode());
            countryList.handleCommand(source, comm);
        }

        super.onCommand(source, comm);
    }
}
