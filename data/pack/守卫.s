# the guard lets the hero out once the elder has asked him
09 met=1,1
01 守卫,村长吩咐过了，请过吧。,1,0,
11 守卫,r
2B 守卫,r,12
0F 8,14,4,1,1
1C 9,14,false
1C 10,14,false
27 800
06 /2.s
31 1
01 守卫,没有村长的允许，不得出村！,4,0,
