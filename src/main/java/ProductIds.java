/**
 * Product codes sent to billing; index = product index: 0..14 boosters, 15..19 coin packs,
 * 20 lives refill, 21 lives up to 8, 22..30 continue tiers, 31..44 spare.
 */
final class ProductIds {
    /**
     * A code's position is its product index, so entries must not be reordered or removed.
     */
    static final String[] codes = {
        "p00", "p01", "p02", "p03", "p04", "p05", "p06", "p07", "p08",
        "p09", "p10", "p11", "p12", "p13", "p14", "p15", "p16", "p17",
        "p18", "p19", "p20", "p21", "p22", "p23", "p24", "p25", "p26",
        "p27", "p28", "p29", "p30", "p31", "p32", "p33", "p34", "p35",
        "p36", "p37", "p38", "p39", "p40", "p41", "p42", "p43", "p44"
    };
}
