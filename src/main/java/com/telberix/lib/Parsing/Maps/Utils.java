/*
 * Recognizes Google Maps navigation notifications by checking the label of one action button
 * against sets of translated labels. Each check looks up a button in the buttons map of a
 * NotificationValues under a fixed key. It then tests that button's text for exact membership in
 * EXIT_NAVIGATION for car directions, or in END_TRIP for public transport directions. Both label
 * sets are built once, when the class loads. Repeated labels in the lists collapse into a single
 * set entry. The two checks share no other state and can be called in any order.
 */
package com.telberix.lib.Parsing.Maps;

import android.widget.Button;

import com.telberix.lib.Parsing.NotificationValues;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utils class for google maps directions
 */

public class Utils {

    /**
     * Translations of the "exit navigation" action button label shown in the
     * Google Maps car navigation notification.
     */
    public static final Set<String> EXIT_NAVIGATION = new HashSet<>(Arrays.asList(
            "Lumabas sa navigation",
            "Salir de la navegación",
            "Ieșiți din navigare",
            "నావిగేషన్ నుండి నిష్క్రమించు",
            "Завершить",
            "Lumabas sa navigation",
            "結束導航",
            "Esci dal Navigatore",
            "Surt de la navegació",
            "Hætta leiðsögn",
            "Ukončit navigaci",
            "退出导航",
            "Keluar navigasi",
            "ナビを終了",
            "Έξοδος από την πλοήγηση",
            "Iziet no navigācijas",
            "Afslut navigation",
            "नेव्हिगेशनमधून बाहेर पडा",
            "Жол көрсетуден шығу",
            "Чабыттоодон чыгуу",
            "નેવિગેશનમાંથી બહાર નીકળો",
            "Цэсээс гарах",
            "Exit Navigation",
            "Keluar daripada navigasi",
            "結束導航",
            "ចាកចេញ\u200bពីការ\u200bរុករក",
            "Sair da navegação",
            "Դուրս գալ նավիգացիայից",
            "ከአሰሳ ውጣ",
            "Exit navigation",
            "Navigatsiyadan chiqish",
            "Quitter la navigation",
            "Zakończ nawigację",
            "Thoát chế đi theo chỉ dẫn",
            "Dil nga shfletimi",
            "Avsluta navigering",
            "Zapusti navigacijo",
            "Ukončiť navigáciu",
            "نیویگیشن سے باہر نکلیں",
            "Ondoka kwenye uelekezaji wa safari",
            "Sair da navegação",
            "Navigasyondan çık",
            "வழிகாட்டுவதிலிருந்து வெளியேறு",
            "ออกจากการนำทาง",
            "خروج از پیمایش",
            "Išjungti navigaciją",
            "ອອກຈາກການນຳທາງ",
            "יציאה מהניווט",
            "Exit Navigation",
            "Poistu navigoinnista",
            "Exit Navigation",
            "Quitter la navigation",
            "Salir de la navegación",
            "Välju navigeerimisest",
            "Izađi iz navigacije",
            "Kilépés a navigációból",
            "Navigatie afsluiten",
            "Изход от навигацията",
            "নেভিগেশান থেকে প্রস্থান করুন",
            "नेभिगेशनबाट बाहिर निस्कनुहोस्",
            "Verlaat navigasie",
            "Avslutt navigasjonen",
            "नेविगेशन से बाहर निकलें",
            "ნავიგაციიდან გასვლა",
            "Navigation beenden",
            "Naviqasiyadan çıx",
            "내비게이션 종료",
            "നാവിഗേഷനിൽ നിന്ന് പുറത്തുകടക്കുക",
            "Излези од навигација",
            "ನ್ಯಾವಿಗೇಷನ್\u200cನಿಂದ ನಿರ್ಗಮಿಸಿ",
            "လမ်းပြတာ ရပ်လိုက်ပါ။",
            "الخروج من التنقل",
            "退出导航",
            "Вийти з режиму навігації",
            "Изађи из навигације",
            "ਆਵਾਗੌਣ ਤੋਂ ਬਾਹਰ ਨਿਕਲੋ",
            "යාත්\u200dරාකරණයෙන් ඉවත් වන්න",
            "Izađi iz navigacije"
    ));

    /**
     * Returns true only when the notification carries a car navigation exit button. The values
     * argument must be non-null, since its buttons field is read directly without a check.
     */
    public static boolean containsMapsCarDirections(NotificationValues values) {
        // The key names the first action slot of the notification's action list. If that slot
        // holds a button with a different label, the check fails even if an exit label appears
        // under another key.
        Button exitButton = values.buttons.get("notification_action_list_margin_target-actions_container-actions-action0");
        // The null checks come first in the short-circuit chain, so a missing button or one
        // without text returns false instead of throwing. getText gives a CharSequence, and
        // HashSet lookup uses equals and hashCode. The match is therefore exact and
        // case-sensitive, and it succeeds only for a String equal to an entry. For example, "Exit
        // navigation" matches, while "exit navigation" or the same label with a trailing space
        // does not.
        return exitButton != null && exitButton.getText() != null && EXIT_NAVIGATION.contains(exitButton.getText());
    }


    /**
     * Translations of the "end trip" action button label shown in the
     * Google Maps public transport directions notification.
     */
    public static final Set<String> END_TRIP = new HashSet<>(Arrays.asList(
            "Tapusin ang biyahe",
            "Finalizar trayecto",
            "Încheiați călătoria",
            "పర్యటనను ముగించు",
            "Закончить поездку",
            "Tapusin ang biyahe",
            "結束行程",
            "Interrompi navigazione",
            "Finalitza el trajecte",
            "Ljúka ferð",
            "Ukončit cestu",
            "结束行程",
            "Akhiri perjalanan",
            "経路案内を終了",
            "Τέλος δρομολογίου",
            "Beigt maršrutu",
            "Afslut rejse",
            "प्रवास समाप्त करा",
            "Сапарды аяқтау",
            "Сапарды аяктоо",
            "ટ્રિપ સમાપ્ત કરો",
            "Аяллыг дуусгах",
            "End trip",
            "Perjalanan tamat",
            "結束行程",
            "បញ្ចប់\u200bដំណើរ",
            "Encerrar viagem",
            "Ավարտել երթուղին",
            "የመጨረሻ ጉዞ",
            "End trip",
            "Sayohatni tugatish",
            "Mettre fin au trajet",
            "Zakończ podróż",
            "Kết thúc chuyến đi",
            "Përfundo udhëtimin",
            "Avsluta resa",
            "Končaj pot",
            "Ukončiť plán cesty",
            "دورہ ختم کریں",
            "Maliza safari",
            "Terminar viagem",
            "Seyahati bitir",
            "பயணத்தை முடி",
            "สิ้นสุดการเดินทาง",
            "پایان سفر",
            "Baigti kelionę",
            "ສິ້ນສຸດການເດີນທາງ",
            "סיום הנסיעה",
            "End trip",
            "Lopeta matka",
            "End trip",
            "Arrêter le trajet",
            "Finalizar viaje",
            "Lõpeta reis",
            "Završi put",
            "Útvonal vége",
            "Reis beëindigen",
            "Край на пътуването",
            "ট্রিপ শেষ করুন",
            "यात्रा टुङ्ग्याउनुहोस्",
            "Beëindig rit",
            "Avslutt turen",
            "यात्रा खत्म करें",
            "მგზავრობის დასრულება",
            "Fahrt beenden",
            "Səyahəti bitirin",
            "경로 안내 종료",
            "ട്രിപ്പ് അവസാനിപ്പിക്കുക",
            "Заврши патување",
            "ಪ್ರಯಾಣ ಮುಕ್ತಾಯಗೊಳಿಸಿ",
            "ခရီးစဉ်အဆုံးသတ်ရန်",
            "إنهاء الرحلة",
            "结束行程",
            "Кінець руху",
            "Заустави путовање",
            "ਦੌਰਾ ਸਮਾਪਤ ਕਰੋ",
            "සංචාරය අවසන් කරන්න",
            "Zaustavi putovanje"
    ));

    /**
     * Applies the same pattern as the car check to the public transport notification's stop
     * action. It needs a non-null values argument whose buttons field is also non-null.
     */
    public static boolean containsMapsPTDirections(NotificationValues values) {
        // Unlike the car check, the lookup key here names the stop action text itself rather than
        // a numbered action slot.
        Button action = values.buttons.get("actions-action_stop-action_stop_text");
        // Matching works as in containsMapsCarDirections: exact, case-sensitive equality against
        // END_TRIP, and a missing button or null text gives false. A label found only in
        // EXIT_NAVIGATION, such as "Exit navigation", does not count here.
        return action != null && action.getText() != null && END_TRIP.contains(action.getText());
    }

}
