/*
 * Holds a fixed table of place categories, each pairing a display name with a numeric code and an
 * icon number. It also holds a list of named groups that collect several codes under one heading.
 * Both collections are static and built lazily: the first call to getCodeMap or getGroups fills
 * its collection, and every later call returns that same object, so changes made by one caller are
 * seen by all. Group code arrays hold keys of the code map, so a caller can turn a group into its
 * categories by looking each code up there. The two builders are independent and may be called in
 * any order.
 */
package org.cyvaro.avigenie.places;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances come only from the two private constructors, which are called only inside the static
 * builders, so the set of categories and groups is fixed by this class.
 */
public final class PlaceCategory {
	/**
	 * Set only for groups; it stays null for single categories, so getCodes returns null for any
	 * object taken from the code map.
	 */
	private int[] codes;
	/**
	 * Set only for single categories, while a group keeps the default 0; within the code map it
	 * matches the key for every entry except the one under key 1, which is built with 0.
	 */
	private int code;
	/**
	 * Used by both kinds of object, as a category's display name or a group's heading; names are
	 * not unique, since two entries are named Theater under codes 9571 and 800.
	 */
	private String name;
	/**
	 * Icon number for a single category, while groups leave it 0; many categories share a value,
	 * such as 14 for most stores, and the entries for codes 900 to 905 use their own code as the
	 * icon.
	 */
	private int iconId;
	
	/**
	 * Null until the first getCodeMap call; it is a raw map whose keys are Integer codes and whose
	 * values are PlaceCategory objects, so callers must cast the result of get.
	 */
	private static HashMap categoryMap = null;
	/**
	 * Null until the first getGroups call, then an ArrayList of group PlaceCategory objects kept
	 * in insertion order.
	 */
	private static ArrayList categoryGroups = null;
	
	/**
	 * Builds a single category; codes is left null.
	 */
	private PlaceCategory(String name, int code, int icon){
		
		this.name = name;
		this.code = code;
		this.iconId = icon;
		
	}
	
	/**
	 * Builds a group; the array is stored as given and not copied, so whoever holds it through
	 * getCodes shares it with this object.
	 */
	private PlaceCategory(String name, int[] codes){
		
		this.name = name;
		this.codes = codes;
		
	}


	/**
	 * Get the name of the category or group of categories.
	 * 
	 * @return the name of the category or group of categories.
	 */
	public final String getName() {
		return name;
	}


	/**
	 * Get an array of place category codes. 
	 * 
	 * @return an array of place category codes.
	 */
	public final int[] getCodes() {
		// Returns the stored array itself, so writing into it changes the group for every later
		// caller; for single categories the result is null.
		return codes;
	}

	/**
	 * Returns the code table, building it on the first call. Look-ups must use an Integer key,
	 * because an Integer never equals a Long or another Number type. For example, get(new
	 * Integer(5540)) yields the Petrol/Gasoline Station entry with icon 28, while a code that is
	 * absent yields null.
	 */
	public static HashMap getCodeMap(){
		
		// The null check makes the fill run once; later calls skip straight to the return and see
		// any changes callers made to the map.
		if(categoryMap == null){
			
			// A HashMap keeps no order, so iterating the result does not follow the order of the
			// put calls below.
			categoryMap = new HashMap();
			
			// Code 0 is the Unknown entry; it is also listed in the Miscellaneous group.
			categoryMap.put(new Integer(0), new PlaceCategory("Unknown", 0, 40));
			// Key 1 stores an entry whose own code is 0 and whose icon matches Unknown; key 1
			// appears in no group.
			categoryMap.put(new Integer(1), new PlaceCategory("Place", 0, 40));
			categoryMap.put(new Integer(9986), new PlaceCategory("Home Improvement and Hardware Store", 9986, 14));
			categoryMap.put(new Integer(7389), new PlaceCategory("Tourist Information", 7389, 61));
			categoryMap.put(new Integer(7929), new PlaceCategory("Performing Arts", 7929, 18));
			categoryMap.put(new Integer(6000), new PlaceCategory("Bank", 6000, 101));
			categoryMap.put(new Integer(9560), new PlaceCategory("Home Speciality Store", 9560, 14));
			categoryMap.put(new Integer(9537), new PlaceCategory("Clothing Store", 9537, 14));
			categoryMap.put(new Integer(9562), new PlaceCategory("Flowers and Jewelry", 9562, 14));
			categoryMap.put(new Integer(9563), new PlaceCategory("Gift, Antique, and Art", 9563, 14));
			categoryMap.put(new Integer(9564), new PlaceCategory("Optical", 9564, 14));
			categoryMap.put(new Integer(9565), new PlaceCategory("Pharmacy", 9565, 202));
			categoryMap.put(new Integer(9566), new PlaceCategory("Record, Cd, and Video", 9566, 14));
			categoryMap.put(new Integer(7510), new PlaceCategory("Rental Car Agency", 7510, 38));
			categoryMap.put(new Integer(9568), new PlaceCategory("Sporting Goods", 9568, 14));
			categoryMap.put(new Integer(9569), new PlaceCategory("Wine and Liquor", 9569, 14));
			// Icon 222 is shared with Bowling Centre 7933 and Bowling 801, so several codes can
			// draw the same icon.
			categoryMap.put(new Integer(9575), new PlaceCategory("Bowling Alley", 9575, 222));	
			categoryMap.put(new Integer(9708), new PlaceCategory("Public Transit Access", 9708, 162));
			categoryMap.put(new Integer(9988), new PlaceCategory("Office Supply and Service Store", 9988, 14));
			categoryMap.put(new Integer(9989), new PlaceCategory("Taxi Stand", 9989, 166));
			categoryMap.put(new Integer(5511), new PlaceCategory("Auto Dealerships", 5511, 38));	
			categoryMap.put(new Integer(9987), new PlaceCategory("Consumer Electronics Store", 9987, 14));
			categoryMap.put(new Integer(5512), new PlaceCategory("Auto Dealership-Used Cars", 5512, 38));	
			categoryMap.put(new Integer(5999), new PlaceCategory("Historical Monument", 5999, 6));
			categoryMap.put(new Integer(9707), new PlaceCategory("Public Transit Stop", 9707, 162));	
			categoryMap.put(new Integer(4130), new PlaceCategory("Bus Stop", 4130, 162));	
			categoryMap.put(new Integer(7522), new PlaceCategory("Park and Ride", 7522, 261));	
			categoryMap.put(new Integer(9572), new PlaceCategory("Race Track", 9572, 82));
			categoryMap.put(new Integer(7520), new PlaceCategory("Open Parking", 7520, 26));
			categoryMap.put(new Integer(7521), new PlaceCategory("Garage Parking", 7521, 26));	
			categoryMap.put(new Integer(9577), new PlaceCategory("Recreation Center", 9577, 22));	
			categoryMap.put(new Integer(9576), new PlaceCategory("Sports Activities", 9576, 22));	
			categoryMap.put(new Integer(4482), new PlaceCategory("Ferry Terminal", 4482, 163));	
			categoryMap.put(new Integer(9574), new PlaceCategory("Health Club", 9574, 22));			   	
			categoryMap.put(new Integer(7897), new PlaceCategory("Rest Area", 7897, 26));	
			categoryMap.put(new Integer(9579), new PlaceCategory("Dentist", 9579, 20));
			categoryMap.put(new Integer(9578), new PlaceCategory("Attorney", 9578, 153));
			categoryMap.put(new Integer(8231), new PlaceCategory("Library", 8231, 32));
			categoryMap.put(new Integer(9999), new PlaceCategory("Border Crossing", 9999, 160));
			categoryMap.put(new Integer(9998), new PlaceCategory("Hamlet", 9998, 40));	
			categoryMap.put(new Integer(9991), new PlaceCategory("Industrial Zone", 9991, 341));	
			categoryMap.put(new Integer(9993), new PlaceCategory("Embassy", 9993, 30));
			categoryMap.put(new Integer(9992), new PlaceCategory("Place of Worship", 9992, 36));
			categoryMap.put(new Integer(9995), new PlaceCategory("Bookstore", 9995, 14));
			categoryMap.put(new Integer(9994), new PlaceCategory("County Council", 9994, 30));
			categoryMap.put(new Integer(9715), new PlaceCategory("Military Base", 9715, 40));	
			categoryMap.put(new Integer(9714), new PlaceCategory("Cargo Centre", 9714, 40));	
			categoryMap.put(new Integer(9573), new PlaceCategory("Golf Practice Range", 9573, 81));					
			categoryMap.put(new Integer(3578), new PlaceCategory("ATM", 3578, 10));
			categoryMap.put(new Integer(6512), new PlaceCategory("Shopping Centre", 6512, 141));
			categoryMap.put(new Integer(9571), new PlaceCategory("Theater", 9571, 18));
			categoryMap.put(new Integer(9570), new PlaceCategory("Boating", 9570, 84));
			categoryMap.put(new Integer(4493), new PlaceCategory("Marina", 4493, 164));
			categoryMap.put(new Integer(7538), new PlaceCategory("Auto Service and Maintenance", 7538, 38));		
			categoryMap.put(new Integer(9548), new PlaceCategory("Variety Store", 9548, 14));
			categoryMap.put(new Integer(9549), new PlaceCategory("Garden Center", 9549, 14));
			categoryMap.put(new Integer(9546), new PlaceCategory("Discount Store", 9546, 14));
			categoryMap.put(new Integer(9547), new PlaceCategory("Other General Merchandise", 9547, 14));
			categoryMap.put(new Integer(9544), new PlaceCategory("Money Transferring Service", 9544, 10));
			categoryMap.put(new Integer(9545), new PlaceCategory("Department Store", 9545, 14));
			categoryMap.put(new Integer(9542), new PlaceCategory("Check Cashing Service", 9542, 10));
			categoryMap.put(new Integer(9543), new PlaceCategory("Currency Exchange", 9543, 10));
			categoryMap.put(new Integer(9540), new PlaceCategory("Specialty Clothing Store", 9540, 14));
			categoryMap.put(new Integer(9541), new PlaceCategory("WOMEN'S Apparel", 9541, 14));		
			categoryMap.put(new Integer(5000), new PlaceCategory("Business Facility", 5000, 34));	
			categoryMap.put(new Integer(9528), new PlaceCategory("Road Assistance", 9528, 38));	
			categoryMap.put(new Integer(9529), new PlaceCategory("Funeral Director", 9529, 15));	
			categoryMap.put(new Integer(9524), new PlaceCategory("Synagogue", 9524, 36));
			categoryMap.put(new Integer(9525), new PlaceCategory("Government Offices", 9525, 30));	
			categoryMap.put(new Integer(9526), new PlaceCategory("Pre-school", 9526, 32));
			categoryMap.put(new Integer(9527), new PlaceCategory("Fire Department", 9527, 30));					
			categoryMap.put(new Integer(9520), new PlaceCategory("Local Transit", 9520, 162));	
			categoryMap.put(new Integer(9521), new PlaceCategory("Travel Agent and Ticketing", 9521, 6));	
			categoryMap.put(new Integer(9522), new PlaceCategory("Truck Stop/Plaza", 9522, 26));
			categoryMap.put(new Integer(9523), new PlaceCategory("Church", 9523, 36));
			categoryMap.put(new Integer(8699), new PlaceCategory("Automobile Club", 8699, 38));
			categoryMap.put(new Integer(8200), new PlaceCategory("Higher Education", 8200, 321));
			// Codes 900 to 905 (User, Start, Destination, Via, GPS, Indicator) use their own code
			// as the icon number and belong to no group.
			categoryMap.put(new Integer(902), new PlaceCategory("Destination", 902, 902));
			categoryMap.put(new Integer(903), new PlaceCategory("Via", 903, 903));
			categoryMap.put(new Integer(900), new PlaceCategory("User", 900, 900));
			categoryMap.put(new Integer(5813), new PlaceCategory("Nightlife", 5813, 12));	
			categoryMap.put(new Integer(904), new PlaceCategory("GPS", 904, 904));	
			categoryMap.put(new Integer(5400), new PlaceCategory("Grocery Store", 5400, 141));	
			categoryMap.put(new Integer(5571), new PlaceCategory("Motorcycle Dealership", 5571, 38));		
			categoryMap.put(new Integer(9559), new PlaceCategory("Major Appliance", 9559, 14));
			categoryMap.put(new Integer(9558), new PlaceCategory("Furniture Store", 9558, 14));
			categoryMap.put(new Integer(9551), new PlaceCategory("Hardware Store", 9551, 14));
			categoryMap.put(new Integer(9550), new PlaceCategory("Glass and Window", 9550, 14));
			categoryMap.put(new Integer(9553), new PlaceCategory("Lumber", 9553, 14));
			categoryMap.put(new Integer(9552), new PlaceCategory("Home Center", 9552, 14));
			categoryMap.put(new Integer(9555), new PlaceCategory("Paint", 9555, 14));
			categoryMap.put(new Integer(9554), new PlaceCategory("Other House And Garden", 9554, 14));
			categoryMap.put(new Integer(9557), new PlaceCategory("Floor and Carpet", 9557, 14));
			categoryMap.put(new Integer(9556), new PlaceCategory("Entertainment Electronics", 9556, 14));
			categoryMap.put(new Integer(9121), new PlaceCategory("City Hall", 9121, 30));
			categoryMap.put(new Integer(9539), new PlaceCategory("Shoe Store", 9539, 14));
			categoryMap.put(new Integer(9538), new PlaceCategory("Men's Apparel", 9538, 14));
			categoryMap.put(new Integer(8211), new PlaceCategory("School", 8211, 32));					
			categoryMap.put(new Integer(9536), new PlaceCategory("Specialty Food Store", 9536, 14));	
			categoryMap.put(new Integer(9535), new PlaceCategory("Convenience Store", 9535, 14));
			categoryMap.put(new Integer(9534), new PlaceCategory("Night Club", 9534, 12));
			categoryMap.put(new Integer(9533), new PlaceCategory("Cocktail Lounge", 9533, 12));
			categoryMap.put(new Integer(9532), new PlaceCategory("Bar or Pub", 9532, 51));
			categoryMap.put(new Integer(9531), new PlaceCategory("Banquet Hall", 9531, 301));				   	
			categoryMap.put(new Integer(9530), new PlaceCategory("Post Office", 9530, 304));			   	
			categoryMap.put(new Integer(4100), new PlaceCategory("Commuter Rail Station", 4100, 161));
			categoryMap.put(new Integer(901), new PlaceCategory("Start", 901, 901));
			categoryMap.put(new Integer(7012), new PlaceCategory("Ski Resort", 7012, 221));			   	
			categoryMap.put(new Integer(7013), new PlaceCategory("Guest House", 7013, 4));			   	
			categoryMap.put(new Integer(7011), new PlaceCategory("Hotel", 7011, 4));			   	
			categoryMap.put(new Integer(9211), new PlaceCategory("Court House", 9211, 30));
			categoryMap.put(new Integer(9561), new PlaceCategory("Computer and Software", 9561, 14));		
			categoryMap.put(new Integer(5540), new PlaceCategory("Petrol/Gasoline Station", 5540, 28));
			categoryMap.put(new Integer(7985), new PlaceCategory("Casino", 7985, 83));
			categoryMap.put(new Integer(9508), new PlaceCategory("Video and Game Rental", 9508, 15));
			categoryMap.put(new Integer(9509), new PlaceCategory("Storage", 9509, 15));
			categoryMap.put(new Integer(9502), new PlaceCategory("Telephone Service", 9502, 15));
			categoryMap.put(new Integer(9503), new PlaceCategory("Cleaning and Laundry", 9503, 15));
			categoryMap.put(new Integer(9500), new PlaceCategory("Business Service", 9500, 34));	
			categoryMap.put(new Integer(9501), new PlaceCategory("Other Communication", 9501, 15));	
			categoryMap.put(new Integer(9506), new PlaceCategory("Mover", 9506, 15));
			categoryMap.put(new Integer(9507), new PlaceCategory("Photography", 9507, 15));
			categoryMap.put(new Integer(8060), new PlaceCategory("Hospital", 8060, 201));
			categoryMap.put(new Integer(9505), new PlaceCategory("Health Care Service", 9505, 20));
			categoryMap.put(new Integer(9567), new PlaceCategory("Specialty Store", 9567, 14));		
			categoryMap.put(new Integer(9583), new PlaceCategory("Medical Service", 9583, 20));	
			categoryMap.put(new Integer(9580), new PlaceCategory("Physician", 9580, 20));	
			categoryMap.put(new Integer(9581), new PlaceCategory("Realtor", 9581, 15));	
			categoryMap.put(new Integer(4444), new PlaceCategory("Named Place", 4444, 40));	
			categoryMap.put(new Integer(9584), new PlaceCategory("Police Service", 9584, 151));	
			categoryMap.put(new Integer(9585), new PlaceCategory("Veterinarian Service", 9585, 15));	
			categoryMap.put(new Integer(9589), new PlaceCategory("Public Restroom", 9589, 303));	
			categoryMap.put(new Integer(4170), new PlaceCategory("Bus Station", 4170, 162));	
			categoryMap.put(new Integer(905), new PlaceCategory("Indicator", 905, 905));	
			categoryMap.put(new Integer(7992), new PlaceCategory("Golf Course", 7992, 81));	
			categoryMap.put(new Integer(7990), new PlaceCategory("Convention/Exhibition Centre", 7990, 301));	
			categoryMap.put(new Integer(7997), new PlaceCategory("Sports Centre", 7997, 22));	
			categoryMap.put(new Integer(7996), new PlaceCategory("Amusement Park", 7996, 85));	
			categoryMap.put(new Integer(7994), new PlaceCategory("Civic/Community Centre", 7994, 301));	
			categoryMap.put(new Integer(7999), new PlaceCategory("Tourist Attraction", 7999, 6));	
			categoryMap.put(new Integer(7998), new PlaceCategory("Ice Skating Rink", 7998, 22));	
			categoryMap.put(new Integer(7933), new PlaceCategory("Bowling Centre", 7933, 222));
			categoryMap.put(new Integer(7832), new PlaceCategory("Cinema", 7832, 181));	
			categoryMap.put(new Integer(9591), new PlaceCategory("Cemetery", 9591, 302));	
			categoryMap.put(new Integer(9590), new PlaceCategory("Residential Area/Building", 9590, 40));	
			categoryMap.put(new Integer(9221), new PlaceCategory("Police Station", 9221, 151));	
			categoryMap.put(new Integer(9592), new PlaceCategory("Highway Exit", 9592, 401));	
			categoryMap.put(new Integer(9593), new PlaceCategory("Transportation Service", 9593, 162));	
			categoryMap.put(new Integer(5800), new PlaceCategory("Restaurant", 5800, 5));
			categoryMap.put(new Integer(9997), new PlaceCategory("Alternate Fuel Station", 9997, 28));	
			categoryMap.put(new Integer(7947), new PlaceCategory("Park/Recreation Area", 7947, 24));
			categoryMap.put(new Integer(7940), new PlaceCategory("Sports Complex", 7940, 22));
			categoryMap.put(new Integer(9504), new PlaceCategory("Hair and Beauty", 9504, 152));	
			categoryMap.put(new Integer(8410), new PlaceCategory("Museum", 8410, 6));	
			categoryMap.put(new Integer(9996), new PlaceCategory("Coffee Shop", 9996, 5));	
			categoryMap.put(new Integer(9582), new PlaceCategory("Rv Park", 9582, 15));	
			categoryMap.put(new Integer(4013), new PlaceCategory("Train Station", 4013, 161));	
			categoryMap.put(new Integer(4581), new PlaceCategory("Airport", 4581, 165));	
			categoryMap.put(new Integer(2084), new PlaceCategory("Winery", 2084, 62));	
			categoryMap.put(new Integer(4580), new PlaceCategory("Public Sports Airport", 4580, 165));	
			categoryMap.put(new Integer(9515), new PlaceCategory("Utilities", 9515, 15));
			categoryMap.put(new Integer(9514), new PlaceCategory("Social Service", 9514, 15));
			categoryMap.put(new Integer(9517), new PlaceCategory("Camping", 9517, 41));
			categoryMap.put(new Integer(9516), new PlaceCategory("Waste and Sanitary", 9516, 15));
			categoryMap.put(new Integer(9511), new PlaceCategory("Tax Service", 9511, 30));
			categoryMap.put(new Integer(9510), new PlaceCategory("Tailor and Alteration", 9510, 15));
			categoryMap.put(new Integer(9513), new PlaceCategory("Retirement/Nursing Home", 9513, 15));
			categoryMap.put(new Integer(9512), new PlaceCategory("Repair Service", 9512, 15));
			categoryMap.put(new Integer(9586), new PlaceCategory("Sporting and Instructional Camp", 9586, 22));
			categoryMap.put(new Integer(9519), new PlaceCategory("Car Wash/Detailing", 9519, 38));
			categoryMap.put(new Integer(9518), new PlaceCategory("Auto Parts", 9518, 38));
			// Codes 999 and 800 to 803 sit below the four-digit range of most entries, yet each
			// belongs to a group: 999 to Travel and Tourism, 800 to 802 to Parks, Sports and
			// Entertainment, and 803 to Miscellaneous.
			categoryMap.put(new Integer(999), new PlaceCategory("Landmarks", 999, 6));
			// Has the same name as code 9571, but because the map is keyed by code the two are
			// separate entries.
			categoryMap.put(new Integer(800), new PlaceCategory("Theater", 800, 18));			
			categoryMap.put(new Integer(801), new PlaceCategory("Bowling", 801, 222));
			categoryMap.put(new Integer(802), new PlaceCategory("Sports Center", 802, 22));
			categoryMap.put(new Integer(803), new PlaceCategory("Telephone And Communication", 803, 15));				    
		}
		
		// Returns the live shared map, not a copy.
		return categoryMap;
		
	}
	
	/**
	 * Returns the group list, building it on the first call; each group carries only a name and a
	 * code array, and its code and icon stay 0.
	 */
	public static List getGroups(){
		
		// Follows the same lazy pattern as getCodeMap: the list is created once and then reused.
		if(categoryGroups == null){
			
			categoryGroups = new ArrayList();
			
			// Groups are appended in a fixed order, and the List keeps that order, unlike the code
			// map; each member code can be looked up in getCodeMap to get its category name and
			// icon.
			categoryGroups.add(new PlaceCategory("Travel and Tourism",
					new int[]{7389,7990,7994,7999,999,8410,5999,9521}));
			categoryGroups.add(new PlaceCategory("Bank and ATM",
					new int[]{6000,3578,9544,9542,9543}));
			// Every code in this group maps to an entry with icon 14, except 6512 Shopping Centre,
			// which uses 141.
			categoryGroups.add(new PlaceCategory("Shopping",
					new int[]{9537,9562,9563,9566,9568,9988,9987,9995,6512,9556,9561,9567,9548,9549,9546,9547,9545,9540,9541,9559,9558,9539,9538}));
			categoryGroups.add(new PlaceCategory("Home Improvement and Hardware",
					new int[]{9560,9986,9551,9550,9553,9552,9555,9554,9557}));
			categoryGroups.add(new PlaceCategory("Health and Fitness",
					new int[]{9564,9565,9574,9579,9505,9585,9583,9580}));
			// Mixes a store code, 9569, with the Winery code 2084, so a group can span unrelated
			// number ranges.
			categoryGroups.add(new PlaceCategory("Wine and Liquor",
					new int[]{9569,2084}));
			categoryGroups.add(new PlaceCategory("Parks, Sports and Entertainment",
					new int[]{7929,800,801,802,9586,7947,7940,7997,7996,7998,7933,7832,7992,9575,9572,9577,9576,9573,9571,7012,7985,9508}));
			categoryGroups.add(new PlaceCategory("Automotive",
					new int[]{7510,5511,5512,7538,8699,9519,9518,5540,9997,5571}));
			categoryGroups.add(new PlaceCategory("Transportation and Parking",
					new int[]{9592,9593,9582,4013,4581,4100,4170,9522,9520,9528,9708,9989,9707,4130,7522,7520,7521,4482,7897,9999}));
			// Hospital 8060 sits here rather than under Health and Fitness, because group
			// membership comes only from these arrays and not from the code values.
			categoryGroups.add(new PlaceCategory("Government and Military",
					new int[]{9993,9994,9525,9516,9511,9514,9221,9584,9715,9527,9121,9530,9211,8060}));
			categoryGroups.add(new PlaceCategory("Schools and Libraries",
					new int[]{8231,9526,8200,8211}));
			categoryGroups.add(new PlaceCategory("Groceries and Markets",
					new int[]{9536,9535,5400}));
			categoryGroups.add(new PlaceCategory("Lodging",
					new int[]{7013,7011}));
			categoryGroups.add(new PlaceCategory("Places of Worship",
					new int[]{9992,9524,9523}));
			categoryGroups.add(new PlaceCategory("Restaurants and Bars",
					new int[]{5813,9534,9533,9532,9531,5800,9996}));
			// Holds 0 Unknown and the codes that fit no other heading; the heading keeps its
			// trailing period, which shows wherever the name is displayed.
			categoryGroups.add(new PlaceCategory("Miscellaneous.",
					new int[]{0,9509,5000,9500,9578,9991,9714,9570,4493,9502,9515,803,9503,9501,9506,9507,9581,9589,9591,9529,9504,9517,9510,9513,9512}));
		}
		
		// Returns the live shared list, so adding or removing groups changes it for every later
		// caller.
		return categoryGroups;
		
	}


	
}
