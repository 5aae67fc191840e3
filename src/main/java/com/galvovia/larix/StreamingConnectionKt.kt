package com.galvovia.larix
