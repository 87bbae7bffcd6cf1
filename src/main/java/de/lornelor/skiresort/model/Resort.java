/*
 * Maps one row of the resort table through ORMLite, keyed by region_id. Six lazy foreign
 * collections read back the Einstiegspunkt, Unterkunft, Webcam, Livestream, Event and Wetter rows
 * whose resort_id column points at this row. Six plain List fields carry no ORMLite annotation and
 * are not persisted. Boxed columns can be null, while primitive columns cannot.
 */
package de.lornelor.skiresort.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "resort")
public class Resort {

    /**
     * This is the primary key. Child tables store this value in their resort_id column, and the
     * lazy collections below query on it. The int region_id columns in those child classes are
     * separate and not used by the ORMLite foreign link.
     */
    @DatabaseField(id = true)
    public int region_id;

    /**
     * Many texts come in pairs with an _en or _engl variant, but nothing in this class picks
     * between them, unlike RegionBase.getName.
     */
    @DatabaseField
    public String region_name;

    @DatabaseField
    public String region_name_en;

    /**
     * searchFullText is a plain stored column; nothing here derives it from other fields.
     */
    @DatabaseField
    public String searchFullText;

    @DatabaseField
    public String orte_en;

    @DatabaseField
    public String orte_de;

    @DatabaseField
    public String state;

    @DatabaseField
    public String state2;

    @DatabaseField
    public String state3;

    @DatabaseField
    public String country;

    @DatabaseField
    public String country2;

    @DatabaseField
    public String breadcrumb1;

    @DatabaseField
    public String breadcrumb1_en;

    @DatabaseField
    public String breadcrumb2;

    @DatabaseField
    public String breadcrumb2_en;

    @DatabaseField
    public String breadcrumb3;

    @DatabaseField
    public String breadcrumb3_en;

    /**
     * The logo and the nine numbered bild columns are separate string fields rather than a list,
     * so code that reads all of them must name each one.
     */
    @DatabaseField
    public String logo;

    @DatabaseField
    public String bild1;

    @DatabaseField
    public String bild2;

    @DatabaseField
    public String bild3;

    @DatabaseField
    public String bild4;

    @DatabaseField
    public String bild5;

    @DatabaseField
    public String bild6;

    @DatabaseField
    public String bild7;

    @DatabaseField
    public String bild8;

    @DatabaseField
    public String bild9;

    @DatabaseField
    public String kurzbeschreibung_sg;

    @DatabaseField
    public String kurzbeschreibung_sg_en;

    @DatabaseField
    public String notes;

    @DatabaseField
    public String notes_engl;

    /**
     * The boxed Boolean flags can be null, so unboxing one in a condition throws
     * NullPointerException. hatDetails and hatWetterdaten below are primitive and default to
     * false.
     */
    @DatabaseField
    public Boolean region_offen;

    @DatabaseField
    public Boolean offline;

    @DatabaseField
    public boolean hatDetails;

    @DatabaseField
    public boolean hatWetterdaten;

    /**
     * Only one date is stored; wetter1 to wetter5 are five separate int columns with no date of
     * their own.
     */
    @DatabaseField
    public Date datumWetterTag1;

    @DatabaseField
    public int wetter1;

    @DatabaseField
    public int wetter2;

    @DatabaseField
    public int wetter3;

    @DatabaseField
    public int wetter4;

    @DatabaseField
    public int wetter5;

    /**
     * These are two independent sort columns; nothing here chooses between them.
     */
    @DatabaseField
    public int sortIndex;

    @DatabaseField
    public int sortIndex_en;

    /**
     * distance is a stored column, not computed here from the position columns.
     */
    @DatabaseField
    public float distance;

    /**
     * pisten_km_leicht, _mittel and _schwer are primitive floats, while pisten_km_gesamt is a
     * nullable Float stored in its own column, not computed from them.
     */
    @DatabaseField
    public float pisten_km_leicht;

    @DatabaseField
    public float pisten_km_mittel;

    @DatabaseField
    public float pisten_km_schwer;

    @DatabaseField
    public Float pisten_km_gesamt;

    @DatabaseField
    public float skirouten_km;

    /**
     * This column is nullable, so an unset value can be told apart from 0, unlike the primitive
     * skirouten_km above.
     */
    @DatabaseField
    public Float befahrbare_pisten_km;

    @DatabaseField
    public Boolean rodelbahn_vorhanden;

    @DatabaseField
    public float rodelbahn_offen_in_km;

    @DatabaseField
    public float loipen_km_gesamt;

    @DatabaseField
    public float gespurte_loipen_km;

    @DatabaseField
    public Boolean loipen_vorhanden;

    @DatabaseField
    public Boolean winterwanderwege_vorhanden;

    @DatabaseField
    public float winterwanderwege_offen_in_km;

    /**
     * lifte_gesamt is a nullable Integer, while the counts that follow are primitive ints, and
     * nothing here checks that they add up to it.
     */
    @DatabaseField
    public Integer lifte_gesamt;

    @DatabaseField
    public int sesselbahnen_gesamt;

    @DatabaseField
    public int pendel_seilbahnen_gesamt;

    @DatabaseField
    public int seil_uebungslifte_gesamt;

    @DatabaseField
    public int schlepp_tellerlifte_gesamt;

    @DatabaseField
    public int kombibahnen_gesamt;

    @DatabaseField
    public int zahnradbahnen_gesamt;

    @DatabaseField
    public int standseilbahnen_gesamt;

    @DatabaseField
    public int umlauf_gondelbahnen_gesamt;

    /**
     * The position is stored as primitive floats, so it cannot be null, whereas Einstiegspunkt
     * keeps its coordinates as nullable Doubles.
     */
    @DatabaseField
    public float position_laengengrad_ca;

    @DatabaseField
    public float position_breitengrad_ca;

    @DatabaseField
    public String link_skiresortde;

    @DatabaseField
    public String link_skiresortinfo;

    @DatabaseField
    public Boolean saison_ganzjaehrig;

    @DatabaseField
    public String saisonstart_monat;

    @DatabaseField
    public String saisonstart_detail;

    @DatabaseField
    public String saisonende_monat;

    @DatabaseField
    public String saisonende_detail;

    /**
     * Season bounds exist both as month and detail strings and as Date columns, with no code
     * keeping them in step.
     */
    @DatabaseField
    public Date datum_saisonstart;

    @DatabaseField
    public Date datum_saisonende;

    /**
     * These are strings, not Dates, so any time comparison needs parsing first.
     */
    @DatabaseField
    public String betriebszeit_von;

    @DatabaseField
    public String betriebszeit_bis;

    /**
     * zeitpunkt_aktualisierung, letzte_aktualisierung and importTimestamp are three separate Date
     * columns, and none is set by this class.
     */
    @DatabaseField
    public Date zeitpunkt_aktualisierung;

    @DatabaseField
    public Date letzte_aktualisierung;

    @DatabaseField
    public String bergbahn_name;

    @DatabaseField
    public String bergbahn_email;

    @DatabaseField
    public String bergbahn_www;

    @DatabaseField
    public String bergbahn_tel;

    @DatabaseField
    public String bergbahn_fax;

    @DatabaseField
    public String bergbahn_adresse1;

    @DatabaseField
    public String bergbahn_adresse2;

    @DatabaseField
    public String bergbahn_plz;

    @DatabaseField
    public String bergbahn_ort;

    @DatabaseField
    public String bergbahn_land;

    @DatabaseField
    public String bergbahn_logo;

    /**
     * These are nullable Integers, so an absent value is not read as 0.
     */
    @DatabaseField
    public Integer schneehoehe_tal;

    @DatabaseField
    public Integer schneehoehe_berg;

    @DatabaseField
    public int lifte_kapazitaet;

    @DatabaseField
    public Date importTimestamp;

    @DatabaseField
    public Boolean beschneiung;

    @DatabaseField
    public Boolean wp;

    @DatabaseField
    public Boolean wpp;

    @DatabaseField
    public String wp_dt;

    @DatabaseField
    public String wp_en;

    @DatabaseField
    public Boolean catskiing;

    @DatabaseField
    public Boolean heliskiing;

    @DatabaseField
    public Boolean talabfahrt_vorhanden;

    @DatabaseField
    public String zustand_talabfahrt;

    @DatabaseField
    public Boolean funpark_vorhanden;

    @DatabaseField
    public String zustand_funpark;

    @DatabaseField
    public Boolean halfpipe_vorhanden;

    @DatabaseField
    public String zustand_halfpipe;

    @DatabaseField
    public Boolean nachtski;

    @DatabaseField
    public String nachtski_text;

    @DatabaseField
    public String nachtski_bis_uhrzeit;

    @DatabaseField
    public Boolean alpen;

    @DatabaseField
    public Boolean gletschergebiet;

    @DatabaseField
    public int hoehemin;

    @DatabaseField
    public int hoehemax;

    @DatabaseField
    public int hoehediff;

    @DatabaseField
    public int anzahl_schneekanonen;

    @DatabaseField
    public int prozent_beschneibar;

    /**
     * offene_lifte and offene_foerderbaender are nullable, unlike the primitive count columns, so
     * null stays distinct from zero.
     */
    @DatabaseField
    public Integer offene_lifte;

    @DatabaseField
    public Date letzter_schneefall;

    @DatabaseField
    public Integer offene_foerderbaender;

    @DatabaseField
    public String schneequalitaet;

    @DatabaseField
    public String wetter_heute;

    @DatabaseField
    public String wetter_morgen;

    @DatabaseField
    public String wetterdata;

    @DatabaseField
    public String snowphone;

    @DatabaseField
    public String website;

    @DatabaseField
    public String video_youtube_id_dt;

    @DatabaseField
    public String video_youtube_id_engl;

    @DatabaseField
    public String skipass_name;

    @DatabaseField
    public String skipass_waehrung;

    /**
     * The skipass_..._1t_hs columns are strings, with skipass_waehrung kept in its own column, so
     * numeric use needs parsing.
     */
    @DatabaseField
    public String skipass_erw_1t_hs;

    @DatabaseField
    public String skipass_jugendl_1t_hs;

    @DatabaseField
    public String skipass_kinder_1t_hs;

    @DatabaseField
    public String pistenplan_datei;

    @DatabaseField
    public String pistenplan_name;

    /**
     * test_01 to test_18 are eighteen primitive int columns, and test_ges is a float; nothing here
     * computes test_ges from them.
     */
    @DatabaseField
    public int test_01;

    @DatabaseField
    public int test_02;

    @DatabaseField
    public int test_03;

    @DatabaseField
    public int test_04;

    @DatabaseField
    public int test_05;

    @DatabaseField
    public int test_06;

    @DatabaseField
    public int test_07;

    @DatabaseField
    public int test_08;

    @DatabaseField
    public int test_09;

    @DatabaseField
    public int test_10;

    @DatabaseField
    public int test_11;

    @DatabaseField
    public int test_12;

    @DatabaseField
    public int test_13;

    @DatabaseField
    public int test_14;

    @DatabaseField
    public int test_15;

    @DatabaseField
    public int test_16;

    @DatabaseField
    public int test_17;

    @DatabaseField
    public int test_18;

    @DatabaseField
    public float test_ges;

    /**
     * Placing the annotation after the public modifier is legal Java and still makes this an
     * ORMLite foreign collection. With eager = false, each iteration queries the Einstiegspunkt
     * rows whose resort_id equals this region_id, and the field stays null on objects created with
     * new rather than loaded through a DAO.
     */
    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Einstiegspunkt> einstiegspunkteListe;

    /**
     * This uses the same lazy pattern for Unterkunft rows, so iterating twice runs the query
     * twice.
     */
    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Unterkunft> unterkunftsListe;

    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Webcam> webcamsListe;

    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Livestream> livestreamsListe;

    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Event> eventdatenListe;

    public

    @ForeignCollectionField(eager = false)
    ForeignCollection<Wetter> wetterdatenListe;

    /**
     * These plain List fields have no DatabaseField annotation, so ORMLite neither stores nor
     * loads them, and they stay null until other code assigns them.
     */
    public List<Einstiegspunkt> einstiegspunkte;

    public List<Unterkunft> unterkuenfte;

    public List<Webcam> webcams;

    public List<Livestream> livestreams;

    public List<Event> eventdaten;

    public List<Wetter> wetterdaten;
}
